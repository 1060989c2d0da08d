; ops_m68k: ELF m68k program, big-endian, written as bytes (nasm -f bin -o ops_m68k ops_m68k.s). Loaded at 0x80000000.
%include "m68k_elf.inc"
text:
; int quot(int a, int b): a / (short)b, the quotient of divs.w (the remainder goes to the high word)
quot:   be16 0x4e56, 0                  ; link.w a6,#0
        be16 0x202e, 8                  ; move.l (8,a6),d0
        be16 0x81ee, 14                 ; divs.w (14,a6),d0
        be16 0x48c0                     ; ext.l d0
        be16 0x4e5e                     ; unlk a6
        be16 0x4e75                     ; rts
; int top(int a, int b): a >> 1, or 0 unless both the bit that lsr.l #1 shifts out of a (bit 0) and the one lsl.l #1 shifts out of b (bit 31) are set
top:    be16 0x4e56, 0                  ; link.w a6,#0
        be16 0x202e, 8                  ; move.l (8,a6),d0
        be16 0xe288                     ; lsr.l #1,d0
        be16 0x6500 | (PC(.c1) & 0xff)  ; bcs.s .c1
        be16 0x7000                     ; moveq #0,d0
.c1:    be16 0x222e, 12                 ; move.l (12,a6),d1
        be16 0xe389                     ; lsl.l #1,d1
        be16 0x6500 | (PC(.c2) & 0xff)  ; bcs.s .c2
        be16 0x7000                     ; moveq #0,d0
.c2:    be16 0x4e5e                     ; unlk a6
        be16 0x4e75                     ; rts
start:  be16 0x2f3c                     ; move.l #3,-(sp)
        be32 3
        be16 0x2f3c                     ; move.l #100,-(sp)
        be32 100
        be16 0x6100                     ; bsr.w quot
        be16 (quot - $) & 0xffff
        be16 0x6100                     ; bsr.w top
        be16 (top - $) & 0xffff
        be16 0x508f                     ; addq.l #8,sp
        be16 0x2200                     ; move.l d0,d1
        be16 0x7001                     ; moveq #1,d0
        be16 0x4e40                     ; trap #0
text_end:
data:
data_end:

symtab: be32 0, 0, 0, 0
        be32 s_quot-strtab, A(quot), top-quot
        db 0x02, 0                      ; local function
        be16 1
        be32 s_top-strtab, A(top), start-top
        db 0x02, 0
        be16 1
        be32 s_start-strtab, A(start), text_end-start
        db 0x12, 0                      ; global function
        be16 1
symtab_end:
strtab: db 0
s_quot: db 'quot', 0
s_top:  db 'top', 0
s_start: db '_start', 0
strtab_end:
        m68k_elf_sections
