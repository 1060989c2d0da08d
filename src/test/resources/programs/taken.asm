; taken.com: locals reached only through their address (nasm -f bin -o taken.com taken.asm).
        org 0x100
start:  call taken
        call unset
        call above
        mov ax, 0x4c00
        int 0x21

; int taken(void): int a; return first(&a)
taken:  push bp
        mov bp, sp
        sub sp, 2
        lea ax, [bp-2]
        push ax
        call first
        add sp, 2
        mov sp, bp
        pop bp
        ret

; int unset(void): int a; return a
unset:  push bp
        mov bp, sp
        sub sp, 2
        mov ax, [bp-2]
        mov sp, bp
        pop bp
        ret

; int above(void): int a[2]; second(a); return a[1]
above:  push bp
        mov bp, sp
        sub sp, 4
        lea ax, [bp-4]
        push ax
        call second
        add sp, 2
        mov ax, [bp-2]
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

; void second(int *p): p[1] = 5
second: push bp
        mov bp, sp
        mov bx, [bp+4]
        mov word [bx+2], 5
        pop bp
        ret
