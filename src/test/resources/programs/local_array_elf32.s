# local_array_elf32: ELF i386 program (i686-linux-gnu-as -o local_array_elf32.o local_array_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o local_array_elf32 local_array_elf32.o)
.intel_syntax noprefix
.globl _start
.type pick, @function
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
_start:
 push 3
 call pick
 add esp, 4
 mov ebx, eax
 mov eax, 1
 int 0x80
