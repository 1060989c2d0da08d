# dec_index_elf32: ELF i386 program (i686-linux-gnu-as -o dec_index_elf32.o dec_index_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o dec_index_elf32 dec_index_elf32.o)
.intel_syntax noprefix
.globl _start
.type last, @function
.type last2, @function
.type _start, @function
.text
# void last(int n, char *out): char tmp[12]; if (n > 0) { n--; *out = tmp[n]; }   (gcc -O0: n is a local,
# out is read after n-- is stored back)
last:
 push ebp
 mov ebp, esp
 sub esp, 16
 mov eax, [ebp+8]
 mov [ebp-4], eax
 cmp DWORD PTR [ebp-4], 0
 jle .L1
 sub DWORD PTR [ebp-4], 1
 mov eax, [ebp+12]
 mov edx, [ebp-4]
 movzx edx, BYTE PTR [ebp+edx*1-16]
 mov [eax], dl
.L1:
 leave
 ret
# the same with out read before n--: the store through out is the first to follow n--
last2:
 push ebp
 mov ebp, esp
 sub esp, 16
 mov eax, [ebp+8]
 mov [ebp-4], eax
 mov eax, [ebp+12]
 cmp DWORD PTR [ebp-4], 0
 jle .L2
 sub DWORD PTR [ebp-4], 1
 mov edx, [ebp-4]
 movzx edx, BYTE PTR [ebp+edx*1-16]
 mov [eax], dl
.L2:
 leave
 ret
_start:
 push 0
 push 3
 call last
 call last2
 add esp, 8
 mov ebx, eax
 mov eax, 1
 int 0x80
