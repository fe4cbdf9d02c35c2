/*
 * Mutable public start/end index pair, both -1 until assigned.
 */
package com.lanvotro.coverage.analysis;

public class IndexRange
{
   public IndexRange()
   {
      this.start = -1;
      this.end = -1;
   }

   public int start = -1;
   public int end = -1;
}
