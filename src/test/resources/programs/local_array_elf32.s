# local_array_elf32: ELF i386 program (i686-linux-gnu-as -o local_array_elf32.o local_array_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o local_array_elf32 local_array_elf32.o)
.intel_syntax noprefix
.globl _start
.type pick, @function
.type fill, @function
.type clear, @function
.type _start, @function
.text
# int pick(int i): char tmp[12]; tmp[i] = '0'; return tmp[0]   (gcc -O0: tmp is indexed by a register)
pick:
 push ebp
 mov ebp, esp
 sub esp, 16
 mov eax, [ebp+8]
 mov BYTE PTR [ebp+eax*1-12], 0x30
 movzx eax, BYTE PTR [ebp-12]
 leave
 ret
# void fill(int *a): for (i = 0; i < 10; i++) a[i] = 2   (an array indexed by a counter to a constant bound)
fill:
 mov ecx, [esp+4]
 xor eax, eax
.L2:
 cmp eax, 10
 jge .L3
 mov DWORD PTR [ecx+eax*4], 2
 inc eax
 jmp .L2
.L3:
 ret
# void clear(int *end, int *lo): for (p = end; p > lo; p--) *p = 0   (a pointer walked down to a bound in a register)
clear:
 mov eax, [esp+4]
 mov edx, [esp+8]
.L4:
 cmp eax, edx
 jbe .L5
 mov DWORD PTR [eax], 0
 sub eax, 4
 jmp .L4
.L5:
 ret
_start:
 push 3
 call pick
 add esp, 4
 push esp
 call fill
 push esp
 call clear
 add esp, 8
 mov ebx, eax
 mov eax, 1
 int 0x80
