; rep.com: a DOS COM program that fills and copies memory with rep stosb, rep movsb and a single
; movsw (nasm -f bin -o rep.com rep.asm).
        org 100h
        mov di, buf
        mov cx, 10
        mov al, 'x'
        call fill
        mov si, buf
        mov di, buf2
        mov cx, 10
        call copy
        call move
        mov ax, 4c00h
        int 21h
fill:   cld
        rep stosb
        ret
copy:   cld
        rep movsb
        ret
move:   cld
        movsw
        ret
buf     times 10 db 0
buf2    times 10 db 0
