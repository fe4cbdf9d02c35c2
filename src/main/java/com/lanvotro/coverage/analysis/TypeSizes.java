/*
 * Gives an ASM Type's JVM slot width: two for long or double, otherwise one.
 */
package com.lanvotro.coverage.analysis;

import org.objectweb.asm.Type;

public class TypeSizes
{
   public static int getSize(Type pType)
   {
      if ((pType == Type.LONG_TYPE) || (pType == Type.DOUBLE_TYPE))
      {
         return 2;
      }
      return 1;
   }
}
