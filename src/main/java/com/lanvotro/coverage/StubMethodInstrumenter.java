/*
 * Wraps the code visitor of each instrumentable method in a CallRewritingInstrumenter, but only in
 * classes whose dotted name is in the first set, and passes this instance as context. Static
 * accessors give those rewriters the second set, the pending MethodSpec set and the slashed class
 * name. At visitEnd each pending spec becomes a private static method whose body HookCallEmitter
 * writes, and the set is cleared before the end event is passed on.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.AbstractClassInstrumenter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;

public class StubMethodInstrumenter extends AbstractClassInstrumenter {
  private final Set instrumentedClasses;
  private final Set extraClasses;
  /**
   * MethodSpec equality uses only name and descriptor, so duplicate specs collapse and at most one
   * method is emitted per name and descriptor pair.
   */
  private final Set pendingMethods = new HashSet();

  public StubMethodInstrumenter(Set instrumentedClasses, Set extraClasses) {
    this.instrumentedClasses = instrumentedClasses;
    this.extraClasses = extraClasses;
  }

  public CodeVisitor visitMethod(int modifiers, String name, String desc, String[] exceptions, Attribute attrs) {
    if (instrumentedClasses.contains(getDottedClassName()) &&
        isInstrumentable(modifiers, name)) {
      return new CallRewritingInstrumenter(this, super.visitMethod(modifiers, name, desc, exceptions, attrs));
    }
    return super.visitMethod(modifiers, name, desc, exceptions, attrs);
  }

  /**
   * {@inheritDoc}
   *
   * Emit a method for each pending method spec accumulated during instrumentation of this class.
   */
  public void visitEnd() {
    for (Iterator it = pendingMethods.iterator(); it.hasNext();) {
      MethodSpec spec = (MethodSpec) it.next();
      // Calling super rather than this keeps the generated methods from being wrapped for
      // rewriting.
      CodeVisitor cv = super.visitMethod(Constants.ACC_PRIVATE | Constants.ACC_STATIC,
          spec.getName(), spec.getDescriptor(), null, null);

      HookCallEmitter emitter = new HookCallEmitter();
      emitter.emitHookCall(cv, spec.getOwnerName(), spec.getTargetName(),
          spec.getTargetDescriptor(), spec.getDescriptor());
    }
    // Clearing the set means a reused instance does not emit these methods again for the next
    // class.
    pendingMethods.clear();

    super.visitEnd();
  }

  static Set getExtraClasses(StubMethodInstrumenter context) {
    return context.extraClasses;
  }

  static Set getPendingMethods(StubMethodInstrumenter context) {
    return context.pendingMethods;
  }

  static String slashedClassNameOf(StubMethodInstrumenter context) {
    return context.getSlashedClassName();
  }

}
