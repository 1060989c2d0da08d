; prog.exe: the MZ program of the batch-mode tests (nasm -f bin -o prog.exe prog_exe.asm).
; One code segment at 0 (cs=0), entry at ip=0x10; no relocations.
        bits 16
header: db 'MZ'
        dw filesize % 512
        dw (filesize + 511) / 512
        dw 0                    ; relocations
        dw 2                    ; header paragraphs
        dw 0x10, 0xffff         ; min, max alloc
        dw 0, 0x400             ; ss, sp
        dw 0                    ; checksum
        dw 0x10, 0              ; ip, cs
        dw 0x1c, 0              ; relocation table, overlay
        times 32 - ($ - header) db 0
        section .text vstart=0
code:   times 0x10 db 0x90
main:   push word 3
        push word 4
        call max
        add sp, 4
        push ax
        call product
        add sp, 2
        mov ax, 0x4c00
        int 0x21

; int max(int a, int b): a > b ? a : b
max:    push bp
        mov bp, sp
        mov ax, [bp+4]
        cmp ax, [bp+6]
        jg .done
        mov ax, [bp+6]
.done:  pop bp
        ret

; int product(int n): r = 1; while (n > 1) { r = r * n + 2; n--; if (r > 1000) break; } return r
product:
        push bp
        mov bp, sp
        mov cx, [bp+4]
        mov ax, 1
.top:   cmp cx, 1
        jle .out
        imul ax, cx
        add ax, 2
        dec cx
        cmp ax, 1000
        jg .out
        jmp .top
.out:   pop bp
        ret
filesize equ 32 + ($ - code)
