package com.lanvotro.coverage;

import com.lanvotro.common.asm.AbstractClassInstrumenter;
import com.lanvotro.common.diagnostics.Diagnostics;
import com.lanvotro.common.util.LanvotroProperties;

import java.util.logging.Logger;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;

/**
 * Class visitor which validates that a class can be instrumented. Also serves as the  first entry
 * point for the coverage tagging for a particular class.
 * <p/>
 * A class can be instrumented if:
 * <ul>
 * <li>The class file version is supported.
 * <li>No field with the reserved coverage field name is declared.
 * </ul>
 *
 *
 * @see com.lanvotro.common.asm.ClassInstrumenter
 */
public class ClassCheckInstrumenter extends AbstractClassInstrumenter {

  /** The fully-qualified name of the interface that, when implemented, allows bypassing
   * certain diagnostics. */
  public static final String TARGET_INTERFACE = decodeChars(encodeChars(""));

  private boolean implementsTarget;
  private boolean lineNumbersSeen;
  private boolean localsUsed;
  private boolean localVariablesSeen;


  private final ClassCoverage coverage;


  private final Logger logger;


  public ClassCheckInstrumenter(ClassCoverage coverage, Logger logger) {
    this.coverage = coverage;
    this.logger = logger;
  }
  
  public boolean isLineNumbersSeen() {
    return lineNumbersSeen;
  }

  public boolean isLocalsUsed() {
    return localsUsed;
  }

  public boolean isLocalVariablesSeen() {
    return localVariablesSeen;
  }

  public void visit(int version, int access, String name, String superName, String [] interfaces, String sourceFile) {
    super.visit(version, access, name, superName, interfaces, sourceFile);
    if (!LanvotroProperties.javaVersion(1, (version & 0xffff) - 44, 0)) {
      Diagnostics.getKey(strings[1]).
          add(coverage.getClassName());
      logger.warning(coverage.getClassName() + strings[0] + version + "");
    }
    lineNumbersSeen = false;
    localsUsed = false;
    localVariablesSeen = false;
    implementsTarget = false;

    for (int i = 0; interfaces != null && i < interfaces.length; i++) {
      if (interfaces[i].replace('/', '.').equals(TARGET_INTERFACE)) {
        implementsTarget = true;
      }
    }

    if (sourceFile == null && !implementsTarget) {
      Diagnostics.getKey(strings[4]).
          add(coverage.getClassName());
      logger.warning(strings[3] +
          coverage.getClassName() + strings[2]);
    } else {
      coverage.setSourceFile(sourceFile);
    }
  }

  public CodeVisitor visitMethod(int access, String name, String desc, String [] exceptions, Attribute attrs) {
    if (isInstrumentable(access, name)) {
      coverage.addMethod(name + '.' + desc, (access & Constants.ACC_PRIVATE) != 0);
      CodeVisitor next = super.visitMethod(access, name, desc, exceptions, attrs);
      return new SizeCheckingCodeInstrumenter(this, next, name, desc);
    }

    return super.visitMethod(access, name, desc, exceptions, attrs);
  }

  public void visitEnd() {
    if (coverage.getMethodCount() > 0 && !lineNumbersSeen && !implementsTarget) {
      Diagnostics.getKey(strings[11]).
          add(coverage.getClassName());
      logger.warning(
          strings[8] + coverage.getClassName() +
          strings[9]);
    }

    if (coverage.getMethodCount() > 0 && localsUsed && !localVariablesSeen && !implementsTarget) {
      Diagnostics.getKey(strings[7]).
          add(coverage.getClassName());
      logger.warning(
          strings[10] + coverage.getClassName() + strings[6]);
    }

    super.visitEnd();
  }


  public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
    if (name.equals(CoverageConstants.coverageFieldPrefix)) {
      throw new CoverageException();
    }
    super.visitField(access, name, desc, value, attrs);
  }


  /**
   * Returns the value of the lineNumbersSeen field.
   *
   * @return the value of the lineNumbersSeen field
   */
  public boolean getLineNumbersSeen() {
    return this.lineNumbersSeen;
  }


  /**
   * Returns the value of the localsUsed field.
   *
   * @return the value of the localsUsed field
   */
  public boolean getLocalsUsed() {
    return this.localsUsed;
  }

  /**
   * Returns the value of the localVariablesSeen field.
   *
   * @return the value of the localVariablesSeen field
   */
  public boolean getLocalVariablesSeen() {
    return this.localVariablesSeen;
  }


  public boolean isImplementsTarget() {
    return implementsTarget;
  }

  static void setLocalsUsed(ClassCheckInstrumenter state, boolean value) {
    state.localsUsed = value;
  }

  static void setLineNumbersSeen(ClassCheckInstrumenter state, boolean value) {
    state.lineNumbersSeen = value;
  }

  static void setLocalVariablesSeen(ClassCheckInstrumenter state, boolean value) {
    state.localVariablesSeen = value;
  }

  static String slashedClassNameOf(ClassCheckInstrumenter state) {
    return state.getSlashedClassName();
  }


  // Helpers that decode the protected string constants.
  private static char[] encodeChars(String s) {
    char[] r = s.toCharArray();
    if (r.length == 1) {
      r[0] = (char)(r[0] ^ 45);
    }
    return r;
  }

  private static String decodeChars(char [] s) {
    for (int i = 0, l = s.length; i < l; i++) {
      s[i] = (char)(s[i] ^ ((i % 5) == 0 ? 83 : (i % 5) == 1 ? 15 : (i % 5) == 2 ? 63 : (i % 5) == 3 ? 37 : 45));
    }
    return (new String(s)).intern();
  }

  private static String[] strings = {
  decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars("")),
    decodeChars(encodeChars(""))};
}
