# web_elf32: ELF i386 program (i686-linux-gnu-as -o web_elf32.o web_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o web_elf32 web_elf32.o)
.intel_syntax noprefix
.globl _start
.type f, @function
.type _start, @function
.type g, @object
.text
# int f(int n, int b): the two arms set the result (eax) by different phis, joined at the return:
# if (n != 0) { r = 0; do r++; while (r != n); } else { r = b != 0 ? g : b; g++; } return r
f:
 mov ecx, [esp+4]
 test ecx, ecx
 je .Lb
 mov eax, 0
.Lloop:
 add eax, 1
 cmp eax, ecx
 jne .Lloop
 jmp .Ljoin
.Lb:
 mov edx, [esp+8]
 test edx, edx
 je .Lb2
 mov eax, [g]
 jmp .Lb3
.Lb2:
 mov eax, edx
.Lb3:
 add dword ptr [g], 1
.Ljoin:
 ret
_start:
 push 3
 push 4
 call f
 add esp, 8
 mov ebx, eax
 mov eax, 1
 int 0x80
.data
g: .long 10
