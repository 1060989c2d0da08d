; fact.com: fact(5), where fact calls itself (nasm -f bin -o fact.com fact.asm).
        org 100h
start:  push word 5
        call fact
        add sp, 2
        mov ax, 4c00h
        int 21h

; int fact(int n): return n > 1 ? n * fact(n - 1) : 1
fact:   push bp
        mov bp, sp
        mov ax, 1
        cmp word [bp+4], 1
        jle .done
        mov ax, [bp+4]
        dec ax
        push ax
        call fact
        add sp, 2
        imul word [bp+4]
.done:  pop bp
        ret
