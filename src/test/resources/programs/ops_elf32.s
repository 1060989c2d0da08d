# ops_elf32: ELF i386 program (i686-linux-gnu-as -o ops_elf32.o ops_elf32.s && i686-linux-gnu-ld -N --no-warn-rwx-segments -o ops_elf32 ops_elf32.o)
.intel_syntax noprefix
.globl _start
.type flags, @function
.type swap8, @function
.type less, @function
.type rot, @function
.type cas, @function
.type rcmp, @function
.type scan, @function
.type _start, @function
.text
# int flags(int a): the eflags after cmp a, 5, as pushfd stores them (OF is bit 11, IF bit 9)
flags:
 mov eax, [esp+4]
 cmp eax, 5
 pushfd
 pop eax
 ret
# int swap8(long long *p): cmpxchg8b loads *p into edx:eax (it stores ecx:ebx when *p was edx:eax)
swap8:
 push ebx
 push esi
 mov esi, [esp+12]
 mov eax, 1
 mov edx, 2
 mov ebx, 3
 mov ecx, 4
 cmpxchg8b [esi]
 pop esi
 pop ebx
 ret
# int less(char *a, char *b): *a < *b (unsigned), by cmpsb and jb
less:
 push esi
 push edi
 mov esi, [esp+12]
 mov edi, [esp+16]
 cld
 cmpsb
 jb 1f
 xor eax, eax
 pop edi
 pop esi
 ret
1:
 mov eax, 1
 pop edi
 pop esi
 ret
# int rot(unsigned char *p): rotate the byte *p left by one, return 0
rot:
 mov eax, [esp+4]
 rol byte ptr [eax], 1
 xor eax, eax
 ret
# int cas(int *p, int old, int new): *p becomes new where it held old; returns the value that cmpxchg saw
cas:
 mov edx, [esp+4]
 mov eax, [esp+8]
 mov ecx, [esp+12]
 lock cmpxchg [edx], ecx
 ret
# int rcmp(char *a, char *b, int n): std; repe cmpsb; returns esi, moved back by the bytes compared
rcmp:
 push esi
 push edi
 mov esi, [esp+12]
 mov edi, [esp+16]
 mov ecx, [esp+20]
 std
 repe cmpsb
 cld
 mov eax, esi
 pop edi
 pop esi
 ret
# int scan(char *p, int n): cld; repne scasb for 0; returns edi, moved on past the bytes scanned
scan:
 push edi
 mov edi, [esp+8]
 mov ecx, [esp+12]
 xor eax, eax
 cld
 repne scasb
 mov eax, edi
 pop edi
 ret
_start:
 push 5
 call flags
 push esp
 call swap8
 push offset s2
 push offset s1
 call less
 push offset s1
 call rot
 push 2
 push 1
 push offset s1
 call cas
 push 1
 push offset s2
 push offset s1
 call rcmp
 push 1
 push offset s1
 call scan
 add esp, 52
 mov ebx, eax
 mov eax, 1
 int 0x80
.data
s1: .byte 1
s2: .byte 2
