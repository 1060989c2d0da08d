# test_elf32: ELF i386 program (i686-linux-gnu-as -o test_elf32.o test_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o test_elf32 test_elf32.o)
.intel_syntax noprefix
.globl _start
.type f, @function
.type _start, @function
.text
# int f(int a, int b): if (a > 9) return 1; if (b <= 0) return 2; return 3 (test sets the flags of b's compare)
f:
 mov eax, [esp+4]
 cmp eax, 9
 jg .Lbig
 mov edx, [esp+8]
 test edx, edx
 jle .Lneg
 mov eax, 3
 ret
.Lbig:
 mov eax, 1
 ret
.Lneg:
 mov eax, 2
 ret
_start:
 push 4
 push 3
 call f
 add esp, 8
 mov ebx, eax
 mov eax, 1
 int 0x80
