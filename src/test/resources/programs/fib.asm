; fib.com: fib(10), whose loop keeps a value on the stack for a moment (nasm -f bin -o fib.com fib.asm).
        org 100h
start:  push word 10
        call fib
        add sp, 2
        mov ax, 4c00h
        int 21h

; int fib(int n): a = 0; b = 1; while (n != 0) { t = b; b += a; a = t; n--; } return a
fib:    push bp
        mov bp, sp
        mov cx, [bp+4]
        mov ax, 0
        mov dx, 1
.top:   cmp cx, 0
        je .done
        push dx
        add dx, ax
        pop ax
        dec cx
        jmp .top
.done:  pop bp
        ret
