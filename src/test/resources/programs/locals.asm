; locals.com: a DOS COM program whose function keeps locals on the stack (nasm -f bin -o locals.com locals.asm).
        org 0x100
start:  push word 3
        call pair
        add sp, 2
        mov ax, 0x4c00
        int 0x21

; int pair(int n): int a[2]; a[0] = n; a[1] = n * 2; return first(a) + a[1]
pair:   push bp
        mov bp, sp
        sub sp, 4
        mov ax, [bp+4]
        mov [bp-4], ax
        shl ax, 1
        mov [bp-2], ax
        lea ax, [bp-4]
        push ax
        call first
        add sp, 2
        add ax, [bp-2]
        mov sp, bp
        pop bp
        ret

; int first(int *p): return *p
first:  push bp
        mov bp, sp
        mov bx, [bp+4]
        mov ax, [bx]
        pop bp
        ret
