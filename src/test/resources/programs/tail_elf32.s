# tail_elf32: ELF i386 program (i686-linux-gnu-as -o tail_elf32.o tail_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o tail_elf32 tail_elf32.o)
.intel_syntax noprefix
.globl _start
.type g, @function
.type f, @function
.type _start, @function
.text
# int g(int x): return x + 1
g:
 mov eax, [esp+4]
 inc eax
 ret
# int f(int n): n == 0 ? g(n) : 7, the call of g a conditional tail jump (jz g, at 0x08048060)
f:
 mov eax, [esp+4]
 test eax, eax
 jz g
 mov eax, 7
 ret
_start:
 push 3
 call g
 add esp, 4
 push 0
 call f
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
