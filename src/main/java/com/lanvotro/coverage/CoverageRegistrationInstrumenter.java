/*
 * Adds two members to each class that is not an interface: a private static synthetic coverage
 * field and a private static synthetic method that registers the class with the coverage manager
 * on first use. visit records whether the class is an interface, and visitEnd uses that flag to
 * decide whether to emit the members through the next visitor. The generated method returns the
 * field's value, and it calls the register method only while that field is still null.
 */
package com.lanvotro.coverage;

import com.lanvotro.common.asm.AbstractClassInstrumenter;
import com.lanvotro.common.asm.AsmUtil;

import java.lang.reflect.Modifier;

import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;
import org.objectweb.asm.Label;

public class CoverageRegistrationInstrumenter extends AbstractClassInstrumenter {
  private final ClassCoverage coverage;
  /**
   * Set in visit from the class access flags and read in visitEnd.
   */
  private boolean isInterface;

  private static String[] strings = {
  decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars(""))};

  public CoverageRegistrationInstrumenter(ClassCoverage coverage) {
    this.coverage = coverage;
  }

  public void visit(int version, int modifiers, String name, String superName, String[] interfaces, String sourceFile) {
    super.visit(version, modifiers, name, superName, interfaces, sourceFile);
    isInterface = Modifier.isInterface(modifiers);
  }

  public void visitEnd() {
    super.visitEnd();
    // Interfaces get neither the field nor the registration method.
    if (isInterface) return;

    addCoverageField();

    addRegistrationMethod();
  }

  private void addRegistrationMethod() {
    // private static synthetic
    int flags = Constants.ACC_PRIVATE | Constants.ACC_STATIC | Constants.ACC_SYNTHETIC;
    String slashedClassName = getSlashedClassName();
    CodeVisitor asm = getNextVisitor().visitMethod(flags, CoverageConstants.incrementFieldPrefix,
        CoverageConstants.incrementFieldDescriptor, null, null);
    // The loaded field value is duplicated so that IFNONNULL consumes one copy and the other copy
    // stays on the stack as the return value.
    asm.visitFieldInsn(Constants.GETSTATIC, slashedClassName, CoverageConstants.coverageFieldPrefix,
        CoverageConstants.coverageFieldDescriptor);
    asm.visitInsn(Constants.DUP);

    Label followCoverageInit = new Label();
    asm.visitJumpInsn(Constants.IFNONNULL, followCoverageInit);
    // Reached only when the field is null; this drops the leftover null copy before registering.
    asm.visitInsn(Constants.POP);

    asm.visitLdcInsn(slashedClassName);
    // Pushes the raw point count with the shortest constant instruction, so the register call
    // receives the slashed class name and the count, for example 12 for a class with 12 raw
    // points.
    AsmUtil.visitShortestInt(asm, coverage.getRawPoints().size());
    asm.visitMethodInsn(Constants.INVOKESTATIC, CoverageConstants.coverageManagerClass,
        CoverageConstants.registerMethodName, CoverageConstants.registerDescriptor);
    // The duplicate lets PUTSTATIC store the new registration object while one reference stays on
    // the stack, so both paths reach the label with exactly one reference to return.
    asm.visitInsn(Constants.DUP);
    asm.visitFieldInsn(Constants.PUTSTATIC, slashedClassName, CoverageConstants.coverageFieldPrefix,
        CoverageConstants.coverageFieldDescriptor);

    // if already exists....
    asm.visitLabel(followCoverageInit);
    asm.visitInsn(Constants.ARETURN);
    asm.visitMaxs(0, 0);
  }

  private void addCoverageField() {
    // The field has no initial value, so it starts as null; the null test in the registration
    // method depends on that.
    getNextVisitor().visitField(Constants.ACC_PRIVATE | Constants.ACC_STATIC | Constants.ACC_SYNTHETIC,
        CoverageConstants.coverageFieldPrefix, CoverageConstants.coverageFieldDescriptor, null, null);
  }


  // Helpers that decode the protected string constants.
  private static char[] encodeChars(String s) {
    // Only a one-character input has its character XORed; any other input is returned unchanged.
    char[] r = s.toCharArray();
    if (r.length == 1) {
      r[0] = (char)(r[0] ^ 18);
    }
    return r;
  }

  private static String decodeChars(char [] s) {
    // Each character is XORed with one of five key values, chosen by its position modulo 5, and
    // the result is interned.
    for (int i = 0, l = s.length; i < l; i++) {
      s[i] = (char)(s[i] ^ ((i % 5) == 0 ? 9 : (i % 5) == 1 ? 101 : (i % 5) == 2 ? 33 : (i % 5) == 3 ? 3 : 18));
    }
    return (new String(s)).intern();
  }
}
