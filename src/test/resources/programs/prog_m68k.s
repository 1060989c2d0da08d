; prog_m68k: ELF m68k program, big-endian, written as bytes (nasm -f bin -o prog_m68k prog_m68k.s). Loaded at 0x80000000.
%include "m68k_elf.inc"
text:
; int add2(int a, int b): return a + b
add2:   be16 0x4e56, 0                  ; link.w a6,#0
        be16 0x202e, 8                  ; move.l (8,a6),d0
        be16 0xd0ae, 12                 ; add.l (12,a6),d0
        be16 0x4e5e                     ; unlk a6
        be16 0x4e75                     ; rts
; int sum(int n): s = 0; while (n > 0) { s += n; n--; } return s
sum:    be16 0x4e56, 0                  ; link.w a6,#0
        be16 0x222e, 8                  ; move.l (8,a6),d1
        be16 0x7000                     ; moveq #0,d0
.top:   be16 0x4a81                     ; tst.l d1
        be16 0x6f00 | (PC(.done) & 0xff) ; ble.s .done
        be16 0xd081                     ; add.l d1,d0
        be16 0x5381                     ; subq.l #1,d1
        be16 0x6000 | (PC(.top) & 0xff) ; bra.s .top
.done:  be16 0x4e5e                     ; unlk a6
        be16 0x4e75                     ; rts
start:  be16 0x2f3c                     ; move.l #4,-(sp)
        be32 4
        be16 0x2f3c                     ; move.l #3,-(sp)
        be32 3
        be16 0x6100                     ; bsr.w add2
        be16 (add2 - $) & 0xffff
        be16 0x508f                     ; addq.l #8,sp
        be16 0x23c0                     ; move.l d0,(result).l
        be32 A(result)
        be16 0x2f39                     ; move.l (n).l,-(sp)
        be32 A(n)
        be16 0x6100                     ; bsr.w sum
        be16 (sum - $) & 0xffff
        be16 0x588f                     ; addq.l #4,sp
        be16 0x2200                     ; move.l d0,d1
        be16 0x7001                     ; moveq #1,d0
        be16 0x4e40                     ; trap #0
text_end:
data:
result: be32 0
n:      be32 10
data_end:

symtab: be32 0, 0, 0, 0
        be32 s_add2-strtab, A(add2), sum-add2
        db 0x02, 0                      ; local function
        be16 1
        be32 s_sum-strtab, A(sum), start-sum
        db 0x02, 0
        be16 1
        be32 s_result-strtab, A(result), 4
        db 0x01, 0                      ; local object
        be16 2
        be32 s_n-strtab, A(n), 4
        db 0x01, 0
        be16 2
        be32 s_start-strtab, A(start), text_end-start
        db 0x12, 0                      ; global function
        be16 1
symtab_end:
strtab: db 0
s_add2: db 'add2', 0
s_sum:  db 'sum', 0
s_result: db 'result', 0
s_n:    db 'n', 0
s_start: db '_start', 0
strtab_end:
        m68k_elf_sections
