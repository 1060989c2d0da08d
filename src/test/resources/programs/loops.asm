; loops.com: a DOS COM program with loops that leave or restart from the middle (nasm -f bin -o loops.com loops.asm).
        org 0x100
start:  push word 20
        call f
        add sp, 2
        push word 20
        call g
        add sp, 2
        mov ax, 0x4c00
        int 0x21

; int f(int n): s = 0; do { s += n; if (s > 1000) return s; if (n & 1) s += 3; n--; } while (n != 7); return 0
f:      push bp
        mov bp, sp
        xor ax, ax
        mov cx, [bp+4]
.top:   add ax, cx
        cmp ax, 1000
        jg .out
        test cx, 1
        jz .skip
        add ax, 3
.skip:  dec cx
        cmp cx, 7
        jne .top
        mov ax, 0
.out:   pop bp
        ret

; int g(int n): s = 0; while (n != 0) { n--; if (!(n & 1)) continue; s += n; } return s
g:      push bp
        mov bp, sp
        xor ax, ax
        mov cx, [bp+4]
.top:   cmp cx, 0
        je .done
        dec cx
        test cx, 1
        jz .top
        add ax, cx
        jmp .top
.done:  pop bp
        ret
