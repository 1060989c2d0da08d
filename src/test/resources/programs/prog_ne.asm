; prog_ne.exe: NE program (nasm -f bin -o prog_ne.exe prog_ne.asm). Segment 1 code, segment 2 data; relocations: a far pointer to add2 and the selector of segment 2.
        bits 16
mz:     dw 'MZ'
        times 0x3c-($-mz) db 0
        dd ne
ne:     db 'NE', 5, 0
        dw entry-ne, entry_end-entry    ; entry table offset, length
        dd 0                            ; crc
        dw 0x0302, 2                    ; flags, auto data segment
        dw 0x400, 0x800                 ; heap, stack
        dw start-seg1, 1                ; ip, cs
        dw 0x800, 2                     ; sp, ss
        dw 2, 0, 0                      ; segments, module refs, nonresident names size
        dw segtab-ne, restab-ne, resnames-ne, modref-ne, impnames-ne
        dd 0                            ; nonresident names (file offset)
        dw 0, 4, 0                      ; movable entries, align shift, resource segments
        db 2, 0                         ; target os (windows), flags
        dw 0, 0, 0, 0x030a
segtab: dw (seg1-mz)/16, seg1_end-seg1, 0x0100, seg1_end-seg1   ; code, with relocations
        dw (seg2-mz)/16, seg2_end-seg2, 0x0001, 0x100           ; data, 256 bytes allocated
restab:
resnames: db 4, 'PROG'
        dw 0
        db 0
modref:
impnames: db 0
entry:  db 1, 1                         ; one fixed entry in segment 1
        db 1
        dw add2-seg1
        db 0
entry_end:
        align 16, db 0
seg1:
; int far add2(int a, int b): return a + b
add2:   push bp
        mov bp, sp
        mov ax, [bp+6]
        add ax, [bp+8]
        pop bp
        retf

; int sum(int n): s = 0; while (n > 0) { s += n; n--; } return s
sum:    push bp
        mov bp, sp
        xor ax, ax
        mov cx, [bp+4]
.top:   test cx, cx
        jle .done
        add ax, cx
        dec cx
        jmp .top
.done:  pop bp
        ret

start:  mov ax, 0xffff              ; selector of segment 2
fix1    equ $-2
        mov ds, ax
        push 7
        push 5
        call 0x0000:0xffff              ; add2
fix2    equ $-4
        add sp, 4
        mov [0], ax
        push ax
        call sum
        add sp, 2
        mov ah, 0x4c
        int 0x21
seg1_end:
        dw 2                            ; relocation count
        db 2, 0                         ; segment, internal reference
        dw fix1-seg1
        db 2, 0
        dw 0
        db 3, 0                         ; far pointer, internal reference
        dw fix2-seg1
        db 1, 0
        dw add2-seg1
        align 16, db 0
seg2:   dw 0, 10
seg2_end:
