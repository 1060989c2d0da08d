; ind.com: a DOS COM program that calls a function through a pointer in memory, then through a register (nasm -f bin -o ind.com ind.asm).
        org 100h
        mov bx, fptr
        call [bx]
        mov bx, one
        call bx
        mov ax, 4c00h
        int 21h
one:    mov ax, 1
        ret
fptr    dw one
