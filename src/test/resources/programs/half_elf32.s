# half_elf32: ELF i386 program (i686-linux-gnu-as -o half_elf32.o half_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o half_elf32 half_elf32.o)
.intel_syntax noprefix
.globl _start
.type half, @function
.type third, @function
.type _start, @function
.text
# int half(int a, int b): (a + b) / 2, as gcc -O1 writes it (the sign bit, shr 31, rounds toward 0)
half:
 mov edx, [esp+8]
 add edx, [esp+4]
 mov eax, edx
 shr eax, 31
 add eax, edx
 sar eax
 ret
# int third(unsigned x): x * 0xaaaaaaab <= 0x55555555 (x % 3 == 0)
third:
 imul eax, [esp+4], -1431655765
 cmp eax, 1431655765
 setbe al
 movzx eax, al
 ret
_start:
 push 7
 push 4
 call half
 add esp, 8
 push 9
 call third
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
