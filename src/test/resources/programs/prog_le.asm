; prog_le.exe: LE program (nasm -f bin -o prog_le.exe prog_le.asm). Objects: code at 0x10000, data at 0x20000; two 32-bit fixups into the data object.
        bits 32
mz:     db 'MZ'
        times 0x18-($-mz) db 0
        dw 0x40                         ; e_lfarlc
        times 0x3c-($-mz) db 0
        dd le
le:     db 'LE', 0, 0
        dd 0                            ; format level
        dw 2, 1                         ; cpu, os
        dd 0, 0                         ; module version, flags
        dd 2                            ; pages
        dd 1, start-code                ; eip object, eip
        dd 2, 0x100                     ; esp object, esp
        dd 0x1000, data_end-data        ; page size, last page size
        dd 0, 0, 0, 0                   ; fixup size/checksum, loader size/checksum
        dd objtab-le, 2                 ; object table, entries
        dd pagetab-le, 0                ; object page table, iterated pages
        dd 0, 0                         ; resources
        dd resnames-le, entrytab-le     ; resident names, entry table
        dd 0, 0                         ; module directives
        dd fixpages-le, fixrecs-le      ; fixup page table, fixup record table
        dd impmods-le, 0, impmods-le    ; import modules, entries, import procs
        dd 0                            ; per-page checksums
        dd code-mz                      ; data pages (file offset)
        dd 2                            ; preload pages
        dd 0, 0, 0                      ; nonresident names
        dd 2, 0, 0, 0, 0, 0             ; auto ds object, debug, instance pages, heap
objtab: dd code_end-code, 0x10000, 0x2045, 1, 1, 0     ; obj1: code (readable, executable)
        dd 0x1000, 0x20000, 0x2043, 2, 1, 0            ; obj2: data (readable, writable)
pagetab: db 0, 0, 1, 0
        db 0, 0, 2, 0
resnames: db 4, 'PROG'
        dw 0
        db 0
entrytab: db 0
fixpages: dd 0, fixrecs_end-fixrecs, fixrecs_end-fixrecs
fixrecs: db 7, 0x10                     ; 32-bit offset, internal: result -> obj2+0
        dw fix1-code
        db 2
        dd 0
        db 7, 0x10                      ; n -> obj2+4
        dw fix2-code
        db 2
        dd 4
fixrecs_end:
impmods: db 0
        align 16, db 0
code:
start:  push 4
        push 3
        call add2
        add esp, 8
        db 0xa3                         ; mov [result], eax
fix1:   dd 0
        db 0xff, 0x35                   ; push dword [n]
fix2:   dd 0
        call sum
        add esp, 4
        ret

; int add2(int a, int b): return a + b
add2:   mov eax, [esp+4]
        add eax, [esp+8]
        ret

; int sum(int n): s = 0; while (n > 0) { s += n; n--; } return s
sum:    mov ecx, [esp+4]
        xor eax, eax
.top:   test ecx, ecx
        jle .done
        add eax, ecx
        dec ecx
        jmp .top
.done:  ret
code_end:
        times 0x1000-($-code) db 0
data:   dd 0                            ; result
        dd 10                           ; n
data_end:
