/*
 * For each index, a loop appends its remainder-by-three word and a running total, then two parse
 * results and the nested Bar's name.
 */
package com.example;

public class Foo {
    private int total;

    public static String kind(int n) {
        switch (n % 3) {
        case 0:
            return "zero";
        case 1:
            return "one";
        default:
            return "two";
        }
    }

    public int add(int n) {
        if (n > 2) {
            total += n;
        } else {
            total -= n;
        }
        return total;
    }

    public static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String run(int times) {
        Foo foo = new Foo();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < times; i++) {
            sb.append(kind(i)).append(foo.add(i)).append(' ');
        }
        // For run(2) the loop gives zero0 and one-1, because 0 and 1 are not above 2 and so are
        // subtracted. This line then adds 12, -1 and bar, giving zero0 one-1 12-1bar.
        return sb.append(parse("12")).append(parse("x")).append(new Bar().name()).toString();
    }

    public static void main(String[] args) {
        System.out.println(run(5));
    }

    static class Bar {
        String name() {
            return "bar";
        }
    }
}
