/*
 * As a class passes down the visitor chain, the visit methods record the inputs of the default
 * serialVersionUID hash. These are the class name and modifiers, the interfaces, the kept fields,
 * any static initializer, and the non-private constructors and methods. At visitEnd, a class that
 * lists java/io/Serializable among its direct interfaces and declares no serialVersionUID gets a
 * private static final long field holding the computed value. The TreeMaps give the member order
 * that the hash needs. Visit clears all of this state, so one instance can handle classes one
 * after another.
 */
package com.lanvotro.common.asm;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.CodeVisitor;
import org.objectweb.asm.Constants;

/**
 * Gives a serializable class that declares no serialVersionUID the one that the JVM
 * computes for it (Java Object Serialization Specification, 4.6), so that instrumenting
 * the class does not change its serialized form.
 */
public class SerialIDInstrumenter extends AbstractClassInstrumenter {
    private static final String SERIAL_ID_NAME = "serialVersionUID";
    private static final int CLASS_MODIFIERS = Constants.ACC_PUBLIC | Constants.ACC_FINAL
            | Constants.ACC_INTERFACE | Constants.ACC_ABSTRACT;
    private static final int FIELD_MODIFIERS = Constants.ACC_PUBLIC | Constants.ACC_PRIVATE | Constants.ACC_PROTECTED
            | Constants.ACC_STATIC | Constants.ACC_FINAL | Constants.ACC_VOLATILE | Constants.ACC_TRANSIENT;
    private static final int METHOD_MODIFIERS = Constants.ACC_PUBLIC | Constants.ACC_PRIVATE | Constants.ACC_PROTECTED
            | Constants.ACC_STATIC | Constants.ACC_FINAL | Constants.ACC_SYNCHRONIZED | Constants.ACC_NATIVE
            | Constants.ACC_ABSTRACT | Constants.ACC_STRICT;

    private boolean serializable;
    private boolean hasSerialID;
    private boolean hasStaticInitializer;
    private int classAccess;
    private String[] interfaces;
    private final Map fields = new TreeMap();
    private final Map constructors = new TreeMap();
    private final Map methods = new TreeMap();

    public void visit(int version, int access, String name, String superName, String[] interfaces, String sourceFile) {
        super.visit(version, access, name, superName, interfaces, sourceFile);
        this.classAccess = access;
        // The copy keeps the stored list apart from the caller's array, and a null list becomes
        // empty so that the hash loop needs no check.
        this.interfaces = interfaces == null ? new String[0] : (String[]) interfaces.clone();
        // An interface never gets the field, whatever it extends.
        serializable = (access & Constants.ACC_INTERFACE) == 0
                && Arrays.asList(this.interfaces).contains("java/io/Serializable");
        hasSerialID = false;
        hasStaticInitializer = false;
        fields.clear();
        constructors.clear();
        methods.clear();
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // a nested class's modifiers are those that its declaration gives
        if (name.equals(getSlashedClassName())) {
            classAccess = access;
        }
        super.visitInnerClass(name, outerName, innerName, access);
    }

    public void visitField(int access, String name, String desc, Object value, Attribute attrs) {
        // With |=, a serialVersionUID field seen earlier stays recorded whatever fields follow.
        hasSerialID |= name.equals(SERIAL_ID_NAME);
        int modifiers = access & FIELD_MODIFIERS;
        // A field is left out only when it is private and also static or transient. For example,
        // private int x is kept, private static int y is dropped and public static int z is kept.
        if ((modifiers & Constants.ACC_PRIVATE) == 0 || (modifiers & (Constants.ACC_STATIC | Constants.ACC_TRANSIENT)) == 0) {
            // Keying by name makes writeMembers write fields in name order; the descriptor stays
            // slashed, unlike those of methods.
            fields.put(name, new Object[] {name, new Integer(modifiers), desc});
        }
        super.visitField(access, name, desc, value, attrs);
    }

    public CodeVisitor visitMethod(int access, String name, String desc, String[] exceptions, Attribute attrs) {
        int modifiers = access & METHOD_MODIFIERS;
        // The static initializer is only flagged, because computeDefaultSerialID writes it with
        // fixed modifiers and descriptor.
        if (name.equals("<clinit>")) {
            hasStaticInitializer = true;
        } else if ((modifiers & Constants.ACC_PRIVATE) == 0) {
            Object[] member = new Object[] {name, new Integer(modifiers), desc.replace('/', '.')};
            if (name.equals("<init>")) {
                // Every constructor is named <init>, so constructors are keyed and sorted by
                // descriptor alone.
                constructors.put(desc, member);
            } else {
                // The key "name desc" sorts methods by name first and then by descriptor.
                methods.put(name + ' ' + desc, member);
            }
        }
        // Every method is passed on unchanged; only the hash inputs are recorded.
        return super.visitMethod(access, name, desc, exceptions, attrs);
    }

    public void visitEnd() {
        if (serializable && !hasSerialID) {
            // The field goes through ClassAdapter straight to the next visitor, so this class's
            // own visitField does not see it. It is added before visitEnd is forwarded, since no
            // member may follow the end.
            super.visitField(Constants.ACC_PRIVATE | Constants.ACC_STATIC | Constants.ACC_FINAL, SERIAL_ID_NAME, "J",
                    new Long(computeDefaultSerialID()), null);
        }
        super.visitEnd();
    }

    private long computeDefaultSerialID() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(getDottedClassName());
            // Only the public, final, interface and abstract bits take part in the hash.
            out.writeInt(classAccess & CLASS_MODIFIERS);
            String[] names = new String[interfaces.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = interfaces[i].replace('/', '.');
            }
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                out.writeUTF(names[i]);
            }
            writeMembers(out, fields);
            if (hasStaticInitializer) {
                out.writeUTF("<clinit>");
                out.writeInt(Constants.ACC_STATIC);
                out.writeUTF("()V");
            }
            writeMembers(out, constructors);
            writeMembers(out, methods);
            out.flush();
            byte[] hash = MessageDigest.getInstance("SHA").digest(bytes.toByteArray());
            long id = 0;
            // The first eight digest bytes are read so that hash[0] becomes the lowest byte. For
            // example, bytes 01 02 03 04 05 06 07 08 give 0x0807060504030201.
            for (int i = Math.min(hash.length, 8) - 1; i >= 0; i--) {
                id = (id << 8) | (hash[i] & 0xFF);
            }
            return id;
        } catch (IOException e) {
            // visitEnd cannot throw checked exceptions, so the failure is rethrown unchecked.
            throw new IllegalStateException(e.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static void writeMembers(DataOutputStream out, Map members) throws IOException {
        for (Iterator i = members.values().iterator(); i.hasNext();) {
            Object[] member = (Object[]) i.next();
            out.writeUTF((String) member[0]);
            out.writeInt(((Integer) member[1]).intValue());
            out.writeUTF((String) member[2]);
        }
    }
}
