; prog_mz.exe: MZ program (nasm -f bin -o prog_mz.exe prog_mz.asm). The code segment is paragraph 2: cs=2, ip=4, entry 0x24.
        bits 16
header: db 'MZ'
        dw filesize % 512
        dw (filesize + 511) / 512
        dw 0                    ; relocations
        dw 2                    ; header paragraphs
        dw 0x10, 0xffff         ; min, max alloc
        dw 0, 0x400             ; ss, sp
        dw 0                    ; checksum
        dw start - seg2, 2      ; ip, cs
        dw 0x1c, 0              ; relocation table, overlay
        times 32 - ($ - header) db 0
image:  times 0x20 db 0         ; paragraphs 0 and 1: data
seg2:   dd 0
start:  push word 5
        push word 7
        call add2
        add sp, 4
        push ax
        call sum
        add sp, 2
        mov ax, 0x4c00
        int 0x21

; int add2(int a, int b): return a + b
add2:   push bp
        mov bp, sp
        mov ax, [bp+4]
        add ax, [bp+6]
        pop bp
        ret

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
filesize equ 32 + ($ - image)
