# list_elf32: ELF i386 program (i686-linux-gnu-as -o list_elf32.o list_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o list_elf32 list_elf32.o)
.intel_syntax noprefix
.globl _start
.type release, @function
.type freeall, @function
.type _start, @function
.type head, @object
.text
# void release(struct node *n): n->val = 0
release:
 mov eax, [esp+4]
 mov DWORD PTR [eax], 0
 ret
# void freeall(void): for (n = head; n; n = next) { next = n->next; release(n); } head = 0 (gcc -O1)
freeall:
 push ebx
 mov ebx, DWORD PTR head
 test ebx, ebx
 je .L3
.L4:
 mov eax, ebx
 mov ebx, DWORD PTR [ebx+4]
 push eax
 call release
 add esp, 4
 test ebx, ebx
 jne .L4
.L3:
 mov DWORD PTR head, 0
 pop ebx
 ret
_start:
 call freeall
 mov ebx, 0
 mov eax, 1
 int 0x80
.data
head: .long 0
