; prog.com: the DOS COM program of the batch-mode tests (nasm -f bin -o prog.com prog.asm).
        org 0x100
start:  push word 7
        push word 5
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

; int sum(int n): s = 0; for (i = 0; i < n; i++) { if (i == 9) break; if (i & 1) continue; s += i * 3; } return s
sum:    push bp
        mov bp, sp
        xor ax, ax
        xor cx, cx
.top:   cmp cx, [bp+4]
        jge .done
        cmp cx, 9
        je .done
        test cx, 1
        jnz .next
        mov dx, cx
        shl dx, 1
        add dx, cx
        add ax, dx
.next:  inc cx
        jmp .top
.done:  pop bp
        ret
