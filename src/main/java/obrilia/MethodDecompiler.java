package obrilia;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public final class MethodDecompiler extends Routine {
   transient List blocks = new ArrayList();
   /**
    * Copied from AppPaths.current.verboseProgress once, when the class loads, so later changes to
    * that flag do not affect reportFlow.
    */
   private static final boolean debugEnabled;
   private final OutputFiles outputFiles;
   /**
    * Region tree from the latest buildFlow; render reads it, so buildFlow has to run before
    * render.
    */
   private BlockContainer result;
   private final AsmProgram program;
   private final MethodEmitter emitter;
   private final AsmOwner asmOwner;
   /**
    * Filled by collectModified with the modified addresses of all blocks; null until that runs.
    */
   public Set extraRefs;
   /** Registers GuessParametersPass finds used as inputs beyond the signature. */
   public Set<Expression2> guessedRegs;
   private final BinaryReader binary;
   private final List sections;
   private final VariableNameGenerator nameGenerator;
   /**
    * Set through setFlowGraph; fixBlocks and writeBlocks read it, so it has to be set before
    * either of them.
    */
   private BlockContainer flowGraph;
   private Expression2 returnExpr;
   private static final Logger LOG2;
   /**
    * Base for the addresses newBlockAt computes; it has to be set through setAddress before any
    * block is created by index.
    */
   Address address;

   /**
    * Looks up the program sections at the entry address once; StackFrameAnalyzer and
    * TypeAnalysisPass receive that same list.
    */
   public MethodDecompiler(AsmOwner asmOwner, List blocks, AsmProgram program, MethodEmitter emitter, OutputFiles outputFiles, VariableNameGenerator nameGenerator, BinaryReader binary) {
      super(asmOwner.getName(), asmOwner.entryAddress, program);
      this.emitter = emitter;
      this.outputFiles = outputFiles;
      this.program = program;
      this.asmOwner = asmOwner;
      this.blocks = blocks;
      this.nameGenerator = nameGenerator;
      this.binary = binary;
      assert program != null;
      this.sections = program.getSectionsAt(asmOwner.entryAddress);
   }

   public void decompile(PassListener listener) {
      // Order matters: SSA form is built, propagated and undone, then built again after
      // LocalRecognitionPass and StackFrameAnalyzer and undone once more before the last region
      // construction. A CheckPass follows each propagation round, region construction runs with
      // true before that final UndoSsaPass and with false after it, and FakePass takes
      // TypeAnalysisPass's place when typeAnalysis is off.
      List passes = this.toPassList(new DecompilerPass[]{new InitAsmFieldsPass(this.asmOwner, this.emitter), new CreateBlocksPass(this.asmOwner), new MoveRlvsPass(this.emitter), new ParseBlocksPass(this.emitter, this.program, this.signature, this.binary), new CallDepsPass(), new UnreachableBlockRemovalPass(), new MultipleExitMerger(), new NewEntryBlockPass(this.emitter), new MaxStackPass(this.emitter), new SsaPass(), new UnusedRegsPass(), new SimplifyPass(), new MemWritePass(), new RegValuePropagationPass(false, true), new UnusedRegsPass(), new CheckPass(), new ExecuteMarkersPass(), new IsDefRemovalPass(), new RegValuePropagationPass(true, false), new UnusedRegsPass(), new CheckPass(), new UndoSsaPass(), new LocalRecognitionPass(this.emitter, this.signature, this.program), new StackFrameAnalyzer(this.sections), new SsaPass(), new MemWritePass(), new RegValuePropagationPass(false, false), new UnusedRegsPass(), new CheckPass(), new SwitchDefUsePass(), new StringLiteralPass(this.program), new RegValuePropagationPass(false, false), new UnusedRegsPass(), new CheckPass(), new ArrayRecognitionPass(), new MemValuePropagationPass(), new CheckPass(), new FunctionInfoPass(this.program), new NameOffsetsPass(Disassembler.instance.getFunctionTable()), new DeferredCallPass(this.program), new BackPropagatePass(), new TypeCleanupPass(Context2.instance), AppPaths.current.typeAnalysis ? new TypeAnalysisPass(Context2.instance, this.sections) : new FakePass(), new CheckPass(), new RegionConstructionPass(true), new RegionTransformPass(), new PrettifyPass(), new CheckPass(), new UndoSsaPass(), new DotWriterPass(), new RegionConstructionPass(false), new CompoundAssignmentsPass(), new FinalPass(), new DotWriterPass()});
      if (AppPaths.current.verboseProgress) {
         LOG2.info(String.format("#### decompile the %d lines of %s", this.blocks.size(), this.asmOwner.getName()));
      }

      (new PassRunner(this, passes, !AppPaths.current.verboseProgress)).runPasses(this.asmOwner.getName(), listener);
      // Once, after the passes: the control-flow transforms turn the jumps between the blocks into
      // loops, ifs, breaks and continues, which every later render writes.
      new Structurer(this).runDefaultTransforms();
   }

   /**
    * Copies into an ArrayList so the pass list can grow or shrink, unlike the fixed-size view from
    * Arrays.asList.
    */
   private List toPassList(DecompilerPass... passes) {
      return new ArrayList(Arrays.asList(passes));
   }

   /**
    * Builds regions over this routine's blocks with the given flag and keeps the tree in result,
    * replacing any earlier one.
    */
   public void buildFlow(boolean flag) {
      RegionConstructor builder = new RegionConstructor((BlockContainer) this, this.nameGenerator, flag, false);
      builder.build();
      this.result = builder.getResult();
   }

   /**
    * Gives every block a fresh caller set holding just this routine, replacing whatever set it
    * had.
    */
   public void setCallers() {
      Iterator iterator = this.getBlockList().iterator();

      while(iterator.hasNext()) {
         BasicBlock3 block = (BasicBlock3)iterator.next();
         block.callers = new HashSet(Arrays.asList(this));
      }

   }

   /**
    * Writes a flow dump only when verbose progress was on at class load; the name comes from the
    * step, so step 7 gives flow-07, or flow-07a when alternate is set. Exceptions are printed
    * rather than thrown, so a failed dump does not stop the caller.
    */
   public void reportFlow(int step, boolean alternate) {
      if (debugEnabled) {
         try {
            this.report(step, String.format(alternate ? "flow-%02da" : "flow-%02d", step));
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Replaces exitBlocks with a sorted set of the indexes of blocks whose isExit is true, so it
    * reflects only the current blocks.
    */
   public void collectExitBlocks() {
      this.exitBlocks = new TreeSet();
      Iterator iterator = this.getBlockList().iterator();

      while(iterator.hasNext()) {
         BasicBlock3 block = (BasicBlock3)iterator.next();
         if (block.isExit()) {
            this.exitBlocks.add(block.getIndex());
         }
      }

   }

   /**
    * Writes the plain function text through writeTo; closing in finally releases the file even
    * when writing throws.
    */
   @Override
   public void report(int step, String name) {
      PrintWriter writer = this.outputFiles.openWriter(step, name);

      try {
         this.writeTo(writer);
      } finally {
         FileUtils.closeQuietly(writer);
      }

   }

   /**
    * Writes the structured text that render produces, using the global printer options.
    */
   public void writeOutputFile(int step, String name) {
      PrintWriter writer = this.outputFiles.openWriter(step, name);

      try {
         writer.print(this.render(AppPaths.current.printerOptions));
      } finally {
         FileUtils.closeQuietly(writer);
      }

   }

   /**
    * Needs buildFlow first. Externs are printed before the function body, both into one buffer
    * that is returned as a string; the assert checks that the region tree's block count equals its
    * entry count.
    */
   public String render(PrinterOptions options) {
      StringWriter stringWriter = new StringWriter();
      PrintWriter writer = new PrintWriter(stringWriter);

      try {
         assert this.result.getBlockCount() == this.result.getEntryCount();

         StructuredCodeWriter codeWriter = new StructuredCodeWriter(this, this.asmOwner, new IndentedWriter(writer), this.program, this.result, options);
         this.writeExterns(writer, codeWriter);
         codeWriter.emitFunction();
         return stringWriter.toString();
      } finally {
         FileUtils.closeQuietly(writer);
      }
   }

   /**
    * Prints externs and the function using the signature the program holds for the owner's
    * address; unlike render it does not use the region tree.
    */
   public void writeTo(PrintWriter writer) {
      FunctionEmitter functionEmitter = new FunctionEmitter(this, this.asmOwner, new IndentedWriter(writer), this.program.getSignature(this.asmOwner.address, false), AppPaths.current.printerOptions);
      this.writeExterns(writer, functionEmitter);
      functionEmitter.emitFunction();
   }

   /**
    * Prints one extern line per referenced register or named variable, with the type from Context2
    * named by the emitter's type namer, then a blank line; nothing at all is printed when there is
    * no global table. The externs come from a HashSet, so the order of the lines is not fixed.
    */
   private void writeExterns(PrintWriter writer, FunctionEmitter functionEmitter) {
      Set externs = this.collectExterns();
      if (Context2.instance.getGlobalTable() != null) {
         Iterator iterator = externs.iterator();

         while(iterator.hasNext()) {
            Expression2 expression = (Expression2)iterator.next();
            Type type = Context2.instance.typeOf(expression);
            String name;
            if (expression instanceof RegisterRef) {
               RegisterRef register = (RegisterRef)expression;
               name = register.getText();
            } else {
               // collectExterns keeps only RegisterRef and VariableExpression, so this exception
               // is not reached through writeExterns.
               if (!(expression instanceof VariableExpression)) {
                  throw new RuntimeException();
               }

               VariableExpression variable = (VariableExpression)expression;
               name = variable.getVariableName();
            }

            writer.println("extern " + functionEmitter.getTypeNamer().nameOf(type) + " " + name + ";");
         }

         writer.println();
      }

   }

   /**
    * Walks all statements with CollectingVisitor and keeps only RegisterRef and VariableExpression
    * references; duplicates collapse by their equals and hashCode.
    */
   private Set collectExterns() {
      CollectingVisitor visitor = new CollectingVisitor();
      visitor.visitDecompiler(this);
      HashSet externs = new HashSet();
      Iterator iterator = visitor.getAllRefSet().iterator();

      while(true) {
         Expression2 expression;
         do {
            if (!iterator.hasNext()) {
               return externs;
            }

            expression = (Expression2)iterator.next();
         } while(!(expression instanceof RegisterRef) && !(expression instanceof VariableExpression));

         externs.add(expression);
      }
   }

   /**
    * Runs the expression simplifier over each statement of each block.
    */
   public void decompileToStatements() {
      this.visitStatements(new SelectiveRewriter(false, false, new ExprRewriter(new ExpressionSimplifier())));
   }

   /**
    * Dumps the flow graph's blocks, so setFlowGraph has to run first.
    */
   public void writeDecompiledFile(int step, String name) {
      PrintWriter writer = this.outputFiles.openWriter(step, name);

      try {
         this.writeBlocks(new IndentedWriter(writer));
      } finally {
         FileUtils.closeQuietly(writer);
      }

   }

   /**
    * Each block of the flow graph is cast to SplitBlock, so the flow graph has to hold only
    * SplitBlocks.
    */
   public void writeBlocks(CodeWriter codeWriter) {
      Iterator iterator = this.flowGraph.getBlockList().iterator();

      while(iterator.hasNext()) {
         SplitBlock block = (SplitBlock)iterator.next();
         block.emitTo(codeWriter);
      }

   }

   public void writeDotFile(int step, String name) {
      PrintWriter writer = this.outputFiles.openWriter(step, name);

      try {
         this.writeDot(writer);
      } finally {
         FileUtils.closeQuietly(writer);
      }

   }

   public void setFlowGraph(BlockContainer flowGraph) {
      this.flowGraph = flowGraph;
   }

   public BlockContainer getFlowGraph() {
      return this.flowGraph;
   }

    // Places each new block at a fixed offset from the method's address, spaced by its index.
    public BasicBlock3 newBlockAt(int index) {
        // For example, with a method address of 1000, index 0 lands at 1050 and index 3 at 1080; a
        // null address throws here.
        return this.createBlock(index, AddressFactory.ofAddress(address.address + 50L + (long)(10 * index)));
    }

    /**
     * Keeps the given block's address but gives the new block the new index; replaceBlock uses
     * this.
     */
    protected BasicBlock3 createBlockFrom(int index, BasicBlock3 block) {
        return this.createBlock(index, block.address);
    }

   /**
    * Each block made here belongs to this routine alone: its caller set holds only this routine
    * and function points back to it.
    */
   private BasicBlock3 createBlock(int index, Address blockAddress) {
      BasicBlock3 block = new BasicBlock3(index, blockAddress, null, false, null, this.program, this.emitter);
      block.callers = new HashSet();
      block.callers.add(this);
      block.function = this;
      return block;
   }

   void checkUnfinished() {
      CollectingVisitor visitor = new CollectingVisitor();
      visitor.visitDecompiler(this);
      List dataRefs = visitor.getDataRefList();
      CommonSubtreeFinder finder = new CommonSubtreeFinder(dataRefs, 4);
      finder.collapseDuplicates();
      throw new RuntimeException("unfinished");
   }

   public VariableExpression getEntry() {
      return this.sourceInfo;
   }

   public Expression2 getReturnExpr() {
      return this.returnExpr;
   }

   public void setReturnExpr(Expression2 returnExpr) {
      this.returnExpr = returnExpr;
   }

   public BlockContainer getResult() {
      return this.result;
   }

   public AsmOwner getMethodInfo() {
      return this.asmOwner;
   }

   public List getInstructions() {
      return this.blocks;
   }

   /**
    * Collects the addresses that the blocks modify, after each block's collectDependencies.
    */
   public void collectModified() {
      this.extraRefs = new HashSet();
      Iterator iterator = this.getBlocks().iterator();

      while(iterator.hasNext()) {
         BasicBlock3 block = (BasicBlock3)iterator.next();
         // Blocks whose modifiedAddresses is still null are skipped rather than failing.
         if (block.modifiedAddresses != null) {
            this.extraRefs.addAll(block.modifiedAddresses);
         }
      }

   }

   /**
    * Gives every block that can fall through its trailing jump to the next block, once the parsed
    * blocks are added; the entry block is the one of the flow graph.
    */
   public void fixBlocks() {
      // Takes the entry id from flowGraph, so setFlowGraph has to run before this.
      this.setEntryBlockId(this.flowGraph.getEntryBlockId());
      Iterator iterator = this.getBlocks().iterator();

      while(iterator.hasNext()) {
         BasicBlock3 block = (BasicBlock3)iterator.next();
         // Only a block followed by another one can fall through into it.
         block.addTrailingJump(this.containsBlock(block.getIndex() + 1));
      }

   }

   /**
    * Links the blocks again and collects the exit blocks, after the jumps changed.
    */
   // Other names MultipleExitMerger uses: the graph is linked again and the exit blocks collected.
   public void rebuildGraph() {
      // Calls refresh only; recomputeLiveness is the method that also calls collectExitBlocks.
      this.refresh();
   }

   /**
    * Only collects the exit blocks again; the links between blocks stay as they are.
    */
   public void updateLoops() {
      this.collectExitBlocks();
   }

   /**
    * Refreshes before collecting, so isExit is read after the blocks are linked again.
    */
   public void recomputeLiveness() {
      this.refresh();
      this.collectExitBlocks();
   }

   /** The registers that the signature's parameters are passed in. */
   public Set getInputRegs() {
      Set regs = new HashSet();
      if (this.signature != null) {
         SlotList slots = this.signature.getParams();
         for (int i = 0; i < slots.size(); i++) {
            Slot slot = slots.get(i);
            // Only parameters whose location kind is REGISTER are mapped and the others are
            // skipped; with no signature the set stays empty.
            if (slot.getLocation().getKind() == OperandKind3.REGISTER) {
               regs.add(this.emitter.getContext().getSlotRegister(slot, null));
            }
         }
      }
      return regs;
   }

   /** Adds a block that SplitBlock.parse made. */
   public void addStatement(BasicBlock3 block) {
      this.addBlock(block);
   }

   public void setAddress(Address address) {
      this.address = address;
   }

   /**
    * Visits blocks in getBlockList order and, within each block, its statements.
    */
   public void visitStatements(StatementVisitor visitor) {
      Iterator iterator = this.getBlockList().iterator();

      while(iterator.hasNext()) {
         BasicBlock3 block = (BasicBlock3)iterator.next();
         block.visitStatements(visitor);
      }

   }

   /**
    * Routine asks for a replacement; the new block keeps the old block's address.
    */
   @Override
   protected BasicBlock3 replaceBlock(int index, BasicBlock3 block) {
      return this.createBlockFrom(index, block);
   }

   /**
    * Routine asks for a fresh block; newBlockAt derives its address from the index.
    */
   @Override
   protected BasicBlock3 createBlock(int index) {
      return this.newBlockAt(index);
   }

   static {
      // Both values are fixed here when the class first loads, reading AppPaths.current at that
      // moment.
      debugEnabled = AppPaths.current.verboseProgress;
      LOG2 = Logger.getLogger(MethodDecompiler.class);
   }


}
