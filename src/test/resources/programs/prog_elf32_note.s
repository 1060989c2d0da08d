# prog_elf32_note: ELF i386 program whose first section, a note, lies ahead of the code, and which calls
# code that does not decode (i686-linux-gnu-as -o prog_elf32_note.o prog_elf32_note.s && i686-linux-gnu-ld -N --no-warn-rwx-segments --build-id -o prog_elf32_note prog_elf32_note.o)
.section .init,"ax"
_init: pushl %ebp
    movl %esp,%ebp
    popl %ebp
    ret
.text
.globl _start
# bad(); exit(sq(3))
_start: call bad
    pushl $3
    call sq
    addl $4, %esp
    movl %eax, %ebx
    movl $1, %eax
    int $0x80
# int sq(int x): return x * x
sq: movl 4(%esp), %eax
    imull %eax, %eax
    ret
# invalid opcodes (ff /7): bad lies inside the data line that follows sq
    .byte 0xff, 0xff
bad: .byte 0xff, 0xff
