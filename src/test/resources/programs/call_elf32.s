# call_elf32: ELF i386 program (i686-linux-gnu-as -o call_elf32.o call_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o call_elf32 call_elf32.o)
.intel_syntax noprefix
.globl _start
.type g, @function
.type f, @function
.type _start, @function
.text
# int g(int x): return x
g:
 mov eax, [esp+4]
 ret
# int f(int n): r = 0; if (n > 1) r = g(5); return r + n (n is read from the stack before the call and used after it)
f:
 push ebx
 mov ebx, [esp+8]
 xor eax, eax
 cmp ebx, 1
 jle .Ldone
 push 5
 call g
 add esp, 4
.Ldone:
 add eax, ebx
 pop ebx
 ret
_start:
 push 6
 call f
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
