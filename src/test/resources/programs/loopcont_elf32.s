# loopcont_elf32: ELF i386 program (i686-linux-gnu-as -o loopcont_elf32.o loopcont_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o loopcont_elf32 loopcont_elf32.o)
.intel_syntax noprefix
.globl _start
.type f, @function
.type sum, @function
.type _start, @function
.text
# int f(int n, int key): s = 0; while (--n > 0) { if (n == key) return n; if (n < key) s += 2; else s++; } return s
# (the shape of gcc -O0's binary search: the then-arm jumps back to the loop test, the else-arm falls into it)
f:
 mov ecx, [esp+4]
 mov edx, 0
 jmp .Lcond
.Lbody:
 cmp ecx, [esp+8]
 jne .Lnext
 mov eax, ecx
 jmp .Lout
.Lnext:
 cmp ecx, [esp+8]
 jge .Lelse
 add edx, 2
 jmp .Lcond
.Lelse:
 add edx, 1
.Lcond:
 dec ecx
 cmp ecx, 0
 jg .Lbody
 mov eax, edx
.Lout:
 ret
# int sum(void): s = 0; i = 3; do { s += i; i += 2; } while (i < 10); return s   (a counter that starts at 3
# and steps by 2, tested after its update)
sum:
 xor eax, eax
 mov ecx, 3
1:
 add eax, ecx
 add ecx, 2
 cmp ecx, 10
 jl 1b
 ret
_start:
 call sum
 push 3
 push 10
 call f
 add esp, 8
 mov ebx, eax
 mov eax, 1
 int 0x80
