/*
 * Calls B's constructor and each of B's methods, reads its count field and calls C.hello, joining
 * the results with spaces. The exception from B.fail is caught and its message appended.
 */
package com.example;

public class A {
    public static String run() {
        B b = new B(5);
        new B(1);
        StringBuffer sb = new StringBuffer();
        sb.append(B.sum(2, 3)).append(' ').append(b.scale(2L)).append(' ').append(b.half(3.0)).append(' ');
        sb.append(b.positive()).append(' ').append(b.label("x")).append(' ');
        b.touch();
        sb.append(b.count).append(' ').append(new C().hello());
        try {
            b.fail();
        } catch (IllegalStateException e) {
            sb.append(' ').append(e.getMessage());
        }
        return sb.toString();
    }
}
