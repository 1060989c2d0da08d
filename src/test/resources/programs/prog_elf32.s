# prog_elf32: ELF i386 program (x86_64-linux-gnu-as --32 -o prog_elf32.o prog_elf32.s && x86_64-linux-gnu-ld -m elf_i386 -N --no-warn-rwx-segments -o prog_elf32 prog_elf32.o)
.intel_syntax noprefix
.globl _start
.type add2, @function
.type sum, @function
.type _start, @function
.type result, @object
.type n, @object
.text
# int add2(int a, int b): return a + b
add2:
 mov eax, [esp+4]
 add eax, [esp+8]
 ret
# int sum(int n): s = 0; while (n > 0) { s += n; n--; } return s
sum:
 mov ecx, [esp+4]
 xor eax, eax
.Ltop:
 test ecx, ecx
 jle .Ldone
 add eax, ecx
 dec ecx
 jmp .Ltop
.Ldone:
 ret
_start:
 push 4
 push 3
 call add2
 add esp, 8
 mov [result], eax
 push [n]
 call sum
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
.data
result: .long 0
n: .long 10
