; prog_pe.exe: 32-bit PE program (nasm -f bin -o prog_pe.exe prog_pe.asm). Sections .text, .data, .reloc; two HIGHLOW base relocations into .data.
        bits 32
BASE    equ 0x400000
mz:     dw 'MZ'
        times 0x3c-($-mz) db 0
        dd pe
pe:     db 'PE', 0, 0
        dw 0x14c, 3                     ; machine i386, sections
        dd 0, 0, 0
        dw opt_end-opt, 0x102           ; optional header size, characteristics
opt:    dw 0x10b                        ; PE32
        db 0, 0
        dd 0x200, 0x400, 0              ; code, initialized data, uninitialized data sizes
        dd start-text+0x1000            ; entry rva
        dd 0x1000, 0x2000               ; base of code, data
        dd BASE                         ; image base
        dd 0x1000, 0x200                ; section, file alignment
        dw 4, 0, 0, 0, 4, 0
        dd 0, 0x4000, 0x200, 0          ; win32 version, image size, headers size, checksum
        dw 3, 0                         ; subsystem (console), dll characteristics
        dd 0x100000, 0x1000, 0x100000, 0x1000, 0, 16
        dd 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        dd 0x3000, reloc_end-reloc      ; base relocation directory
        times 10 dd 0, 0
opt_end:
        db '.text', 0, 0, 0
        dd text_end-text, 0x1000, 0x200, text-mz, 0, 0
        dw 0, 0
        dd 0x60000020                   ; code, execute, read
        db '.data', 0, 0, 0
        dd 8, 0x2000, 0x200, data-mz, 0, 0
        dw 0, 0
        dd 0xc0000040                   ; initialized data, read, write
        db '.reloc', 0, 0
        dd reloc_end-reloc, 0x3000, 0x200, reloc-mz, 0, 0
        dw 0, 0
        dd 0x42000040                   ; initialized data, discardable, read
        times 0x200-($-mz) db 0
text:
; int add2(int a, int b): return a + b
add2:   mov eax, [esp+4]
        add eax, [esp+8]
        ret

; int sum(int n): s = 0; while (n > 0) { s += n; n--; } return s
sum:    mov ecx, [esp+4]
        xor eax, eax
.top:   test ecx, ecx
        jle .done
        add eax, ecx
        dec ecx
        jmp .top
.done:  ret

start:  push 4
        push 3
        call add2
        add esp, 8
        mov [BASE+0x2000], eax          ; result
fix1    equ $-4
        push dword [BASE+0x2004]        ; n
fix2    equ $-4
        call sum
        add esp, 4
        ret
text_end:
        times 0x200-($-text) db 0
data:   dd 0                            ; result
        dd 10                           ; n
        times 0x200-($-data) db 0
reloc:  dd 0x1000, 12                   ; page rva, block size
        dw 0x3000 | (fix1-text), 0x3000 | (fix2-text)
reloc_end:
        times 0x200-($-reloc) db 0
