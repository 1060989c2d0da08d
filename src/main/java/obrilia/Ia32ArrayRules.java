/*
 * Supplies the IA-32 rule lists for a line preprocessor, and expands repeated string instructions
 * into sequences of replacement lines. preprocess returns one list for the MAY_CHANGE_CONTROL_FLOW
 * pass and another for every other pass. Each static emit helper appends a fixed sequence to a
 * PatternResult. The sequence loads counts and addresses into scratch registers, then splits at
 * jds into a forward path and a backward path that each call a macro. It then moves the index
 * registers past the elements handled. StringOpLine supplies the register names, the operand text
 * and the scaling done by appendDouble.
 */
package obrilia;

import java.util.HashSet;
import java.util.List;

public class Ia32ArrayRules extends LinePreprocessor {
    static final Logger log4 = Logger.forClass(Ia32ArrayRules.class);
    private static final boolean traceEnabled = false;
    final RegisterTable settings;

    public Ia32ArrayRules(AsmProgram program, MethodEmitter emitter, BinaryReader reader, Context context, RegisterTable settings) {
        super(program, emitter, reader, context);
        this.settings = settings;
    }

    /**
     * Only MAY_CHANGE_CONTROL_FLOW selects the first list; any other kind, including null, falls
     * to the second.
     */
    @Override
    public List preprocess(ProcessingKind kind) {
        if (kind == ProcessingKind.MAY_CHANGE_CONTROL_FLOW) {
            // The same set instance goes to both SymbolCollector and JumpTransformer, so they
            // share its contents. A new set is made on each call, so nothing carries over from one
            // call to the next.
            HashSet jumpLabels = new HashSet();
            return enabledOf(
                        new SymbolCollector(this, jumpLabels),
                        new JumpTransformer(this, jumpLabels),
                        new StrcpyLoopHandler(),
                        new RepRule(),
                        new NopMove(),
                        new MoveRule(this),
                        new SwapRule(this),
                        new JumpTable(this),
                        new NarrowRule(this),
                        new ExtendRule(this),
                        new JumpTableHandler(this),
                        new PushLocRule(),
                        new MovsHandler(),
                        new CmpsHandler(),
                        new ScasHandler(),
                        new InsHandler(),
                        new OutsHandler(),
                        new LoopRule(),
                        new OrRule(this),
                        new LodsHandler(),
                        new ConditionalMove()
                );
        } else {
            return enabledOf(
                        new LeaRule(),
                        new FlagRule(),
                        new ZeroRule(),
                        new SahfHandler(),
                        new PushfRule(),
                        new PopfRule(),
                        new BitScan(),
                        new BitTest(),
                        new AsciiAdjust(),
                        new DecimalAdjust(this),
                        new PushPopAll(),
                        new PushPopRule(this),
                        new RotateCarryHandler(this),
                        new DoubleShiftRule(),
                        new Exchange(this),
                        new SignExtendHandler(),
                        new FlagSetHandler(),
                        new Divide(this),
                        new EnterLeave(this),
                        new EspSubRule(),
                        new PortIn(),
                        new OutRule(),
                        new BoundCheck(),
                        new ByteSwap(),
                        new CompareExchange8b(),
                        new RdtscRule(),
                        new ProbeRule(),
                        new CompareExchange(this),
                        new MultiplyRule(this),
                        new Cpuid()
                );

        }

    }

    /**
     * The element count is copied into evp and the count register is set to zero up front;
     * appendDouble is then applied to evp. A 16-bit line widens cx into evp, which the macro takes,
     * and steps its 16-bit registers by vp, a copy of the count scaled the same way.
     */
    static void emitMemCopy(StringOpLine line, PatternResult result) {
        // With 32-bit addressing, step is evp itself, so the single scaling of evp below serves as
        // both the step and the macro count.
        String step = line.addr32 ? "evp" : "vp";
        String src = line.addr32 ? "etp" : "tp", dest = line.addr32 ? "eup" : "up";
        result.addReplacements(line.addr32 ? "~mov.l evp,ecx" : "~movzx evp,cx");
        if (!line.addr32) {
            result.addReplacements("~mov vp,cx");
            line.appendDouble(result, "vp");
        }
        result.addReplacements("~mov " + line.countRegister() + ",0x0");
        line.appendDouble(result, "evp");
        // jds chooses between two paths: the first copies forward and then advances both indexes,
        // and the second first moves every pointer back by the byte count and then copies. Both
        // paths finish with trashflags.
        String srcIdx = line.sourceIndex(), destIdx = line.destIndex();
        // Both lea addresses are taken before jds. The backward path lowers them by the step
        // before copying. On either path the index registers end up moved by that same amount.
        result.addReplacements(
            "~lea " + src + "," + line.sourceOperand(),
            "~lea " + dest + "," + line.destOperand(),
            "jds L1",
            "macro _memcpy,src=" + src + ",dest=" + dest + ",n=evp",
            "~add " + srcIdx + "," + step, "~add " + destIdx + "," + step,
            "jmp L2",
            "L1: nop",
            "~sub " + srcIdx + "," + step, "~sub " + destIdx + "," + step,
            "~sub " + src + "," + step, "~sub " + dest + "," + step,
            "macro _memcpy,src=" + src + ",dest=" + dest + ",n=evp",
            "L2: trashflags"
        );
    }

    /**
     * Requires no segment override, because the destination is always es:[edi]. Only the
     * destination index moves.
     */
    static void emitMemFill(StringOpLine line, PatternResult result) {
        assert !line.hasSegmentOverride;
        // The count goes into both evp and the step register; only the step is scaled, so evp
        // keeps the element count for the macro. A 16-bit count is widened into evp.
        String step = line.addr32 ? "etp" : "tp", addr = line.addr32 ? "eup" : "up";
        result.addReplacements(
            line.addr32 ? "~mov.l evp,ecx" : "~movzx evp,cx",
            "~mov " + step + "," + line.countRegister());
        line.appendDouble(result, step);
        // The macro text is built once and used on both paths, so each fills with the same size
        // letter, accumulator value and count.
        String macro = "macro _memfill" + line.sizeLetter + ",addr=" + addr + ",value=" + line.accumulator + ",n=evp";
        // Only addr and the destination index move. On the backward path, addr is lowered by the
        // step before the fill. Unlike emitMemCopy, this sequence ends with nop rather than
        // trashflags.
        result.addReplacements(
            "~mov " + line.countRegister() + ",0x0",
            "~lea " + addr + "," + line.destOperand(),
            "jds L1",
            macro,
            "~add " + line.destIndex() + "," + step,
            "jmp L2",
            "L1: nop",
            "~sub " + line.destIndex() + "," + step,
            "~sub " + addr + "," + step,
            macro,
            "L2: nop"
        );
    }

    /**
     * Emits a single load in place of a loop: the accumulator gets only the element at the last
     * position reached, and esi ends one element beyond it. ecx ends at zero on every path.
     */
    static void emitLoadRun(StringOpLine line, PatternResult result) {
        // Flags are saved before the zero check and restored at L1. A zero ecx skips straight to
        // L1, with no load and no change to esi. Otherwise etp gets ecx minus one and eup gets
        // one, and both are then scaled.
        result.addReplacements(
            "saveflags",
            "l.cmp ecx,0x0",
            "jz L1",
            "~l.lea etp,ecx",
            "~dec etp",
            "mov eup,0x1"
        );
        line.appendDouble(result, "etp");
        line.appendDouble(result, "eup");
        // Example, assuming four-byte elements are scaled by their size, with ecx = 3: etp = 8 and
        // eup = 4. Going forward, the load reads [esi+8] and esi ends 12 higher. Going backward,
        // esi drops by 8, eup becomes -4, and esi ends 12 lower.
        result.addReplacements(
            "jds L2",
            "~l.add esi,etp",
            "jmp L3",
            "L2: nop",
            "~l.sub esi,etp",
            "~l.neg eup",
            "L3: nop",
            "~" + line.sizeSuffix + ".mov " + line.accumulator + "," + line.segment + ":[esi]",
            "~l.add esi,eup",
            "L1: restoreflags",
            "~l.mov ecx,0x0"
        );
    }

    /**
     * The macro sets zf and cf and overwrites srcReg with the number of elements compared. The
     * count register then becomes the starting count minus that number; for example, n = 10 with 4
     * compared leaves 6.
     */
    static void emitCompareElements(StringOpLine line, PatternResult result) {
        String srcIdx = line.sourceIndex(), dstIdx = line.destIndex();
        String srcReg = line.addr32 ? "eup" : "up", dstReg = line.addr32 ? "evp" : "vp";
        String countReg = line.countRegister(), tmpReg = line.addr32 ? "etp" : "tp";
        // tmpReg keeps the starting count so the remainder can be computed after the macro. The
        // two lea results become the macro's s1 and s2.
        result.addReplacements(
            "trashflags",
            "~mov " + tmpReg + "," + countReg,
            "~lea " + srcReg + "," + line.sourceOperand(),
            "~lea " + dstReg + "," + line.destOperand(),
            "jds L1");
        // MULTI_CMP_EQUAL selects the equal-counting macro, and every other kind selects the
        // different-counting one. The Rev variants run on the jds path.
        String cmpName = line.kind == RepeatKind.MULTI_CMP_EQUAL ? "_countEqualElements" : "_countDifferentElements";
        result.addReplacements("macro equal=eflags_zf,less=eflags_cf,elementsCompared="
            + srcReg + "," + cmpName + line.sizeLetter + ",s1=" + srcReg + ",s2=" + dstReg + ",n=" + countReg,
            "jmp L2",
            "L1: macro equal=eflags_zf,less=eflags_cf,elementsCompared="
            + srcReg + "," + cmpName + "Rev" + line.sizeLetter + ",s1=" + srcReg + ",s2=" + dstReg + ",n=" + countReg,
            "L2: nop",
            "~sub " + tmpReg + "," + srcReg,
            "~mov " + countReg + "," + tmpReg);
        // srcReg is scaled from an element count to a byte count, and both indexes then move by
        // it, back when the direction flag is set.
        line.appendDouble(result, srcReg);
        result.addReplacements(
            "jds L3",
            "~add " + srcIdx + "," + srcReg,
            "~add " + dstIdx + "," + srcReg,
            "jmp L4",
            "L3: nop",
            "~sub " + srcIdx + "," + srcReg,
            "~sub " + dstIdx + "," + srcReg,
            "L4: nop");

    }

    /**
     * Requires 32-bit addressing. The macro scans from evp, which holds the address of es:[edi],
     * and leaves its result in etp. MULTI_SCAN_FIND uses _indexOf and every other kind uses
     * _countRepeats.
     */
    static void emitScanValue(StringOpLine line, PatternResult result) {
        assert line.addr32;
        result.addReplacements(
            "~l.lea evp,es:[edi]");
        result.addReplacements("jds L1");
        String scanName = line.kind == RepeatKind.MULTI_SCAN_FIND ? "_indexOf" : "_countRepeats";
        result.addReplacements("macro result=etp," + scanName + line.sizeLetter + ",src=evp,value=" + line.accumulator + ",n=ecx");
        result.addReplacements("jmp L2");
        result.addReplacements("L1: macro result=etp," + scanName + "Rev" + line.sizeLetter + ",src=evp,value=" + line.accumulator + ",n=ecx");

        result.addReplacements("L2: nop");
        // A result of 0xffffffff is replaced by ecx first. eup gets the result plus one, which
        // after scaling is how far edi moves; for example, a result of 2 moves edi by three
        // elements.
        result.addReplacements(
            "l.cmp etp,0xffffffff",
            "jnz L3",
            "~l.mov etp,ecx",
            "L3: nop",
            "~mov eup,etp",
            "~l.add etp,ecx",
            "~l.add ecx,0x2",
            "~l.neg ecx",
            "~l.add eup,0x1"
        );
        line.appendDouble(result, "eup");
        result.addReplacements(
            "jds L4",
            "~l.add edi,eup",
            "jmp L5",
            "L4: nop",
            "~l.sub edi,eup",
            "L5: nop",
            "trashflags"
        );
    }

    /**
     * Requires no segment override. evp keeps the unscaled count for the macro, which reads from
     * port dx into the buffer at eup. The scaled copy in etp moves esi and edi, and on the jds
     * path it also lowers eup before the reverse macro.
     */
    static void emitInArray(StringOpLine line, PatternResult result) {
        assert !line.hasSegmentOverride;
        result.addReplacements(
            "~mov.l evp,ecx",
            "~mov.l etp,ecx");
        line.appendDouble(result, "etp");
        result.addReplacements(
            "~mov.l ecx,0x0",
            "~l.lea eup,es:[edi]",
            "jds L1",
            "macro _ia32_inArray" + line.sizeLetter + ",port=dx,dest=eup,n=evp",
            "~add esi,etp", "~add edi,etp",
            "jmp L2",
            "L1: nop",
            "~sub esi,etp", "~sub edi,etp",
            "~sub eup,etp",
            "macro _ia32_inArrayRev" + line.sizeLetter + ",port=dx,dest=eup,n=evp",
            "L2: nop"
        );
    }

    /**
     * Same shape as emitInArray, but it requires 32-bit addressing and takes eup from the source
     * operand, whose buffer the macro writes to port dx.
     */
    static void emitOutArray(StringOpLine line, PatternResult result) {
        assert line.addr32;
        result.addReplacements(
            "~mov.l evp,ecx",
            "~mov.l etp,ecx");
        line.appendDouble(result, "etp");
        result.addReplacements(
            "~mov.l ecx,0x0",
            "~l.lea eup," + line.sourceOperand(),
            "jds L1",
            "macro _ia32_outArray" + line.sizeLetter + ",port=dx,src=eup,n=evp",
            "~add esi,etp", "~add edi,etp",
            "jmp L2",
            "L1: nop",
            "~sub esi,etp", "~sub edi,etp",
            "~sub eup,etp",
            "macro _ia32_outArrayRev" + line.sizeLetter + ",port=dx,src=eup,n=evp",
            "L2: nop"
        );
    }

}
