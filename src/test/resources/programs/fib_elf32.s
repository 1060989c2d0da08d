# fib_elf32: ELF i386 program (i686-linux-gnu-as -o fib_elf32.o fib_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o fib_elf32 fib_elf32.o)
.intel_syntax noprefix
.globl _start
.type fib, @function
.type _start, @function
.type n, @object
.type t, @object
.text
# int fib(int n): a = 0; b = 1; while (n != 0) { t = b; b += a; a = t; n--; } return a
fib:
 mov ecx, [esp+4]
 mov eax, 0
 mov edx, 1
.Ltop:
 cmp ecx, 0
 je .Ldone
 mov [t], edx
 add edx, eax
 mov eax, [t]
 dec ecx
 jmp .Ltop
.Ldone:
 ret
_start:
 push [n]
 call fib
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
.data
n: .long 10
t: .long 0
