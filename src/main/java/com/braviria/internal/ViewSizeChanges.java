/*
 * An immutable value that holds a view's current and previous left, top, right and bottom
 * coordinates. It is compared, hashed and printed field by field.
 */
package com.braviria.internal;

public final class ViewSizeChanges {
   public final int left;
   public final int top;
   public final int right;
   public final int bottom;
   public final int oldLeft;
   public final int oldTop;
   public final int oldRight;
   public final int oldBottom;

   /**
    * The arguments list the four new edges first and the four old ones after them. Swapping the
    * two groups gives a different value.
    */
   public ViewSizeChanges(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.oldLeft = oldLeft;
      this.oldTop = oldTop;
      this.oldRight = oldRight;
      this.oldBottom = oldBottom;
   }

   @Override
   public final boolean equals(Object other) {
      boolean result;
      // The identity check comes first. Otherwise all eight fields must match. They are tested in
      // declaration order, and the test stops at the first difference.
      if (this == other) {
         result = true;
      } else if (!(other instanceof ViewSizeChanges)) {
         result = false;
      } else {
         ViewSizeChanges that = (ViewSizeChanges)other;
         if (this.left != that.left) {
            result = false;
         } else if (this.top != that.top) {
            result = false;
         } else if (this.right != that.right) {
            result = false;
         } else if (this.bottom != that.bottom) {
            result = false;
         } else if (this.oldLeft != that.oldLeft) {
            result = false;
         } else if (this.oldTop != that.oldTop) {
            result = false;
         } else if (this.oldRight != that.oldRight) {
            result = false;
         } else {
            result = this.oldBottom == that.oldBottom;
         }
      }

      return result;
   }

   @Override
   public final int hashCode() {
      // A fold with multiplier 31 over all eight fields in order, where int overflow wraps.
      // Example: all zero except oldRight=2 and oldBottom=3 gives 2*31+3 = 65. With left=1 and the
      // rest zero, 31^7 wraps to 1742810335.
      return ((((((this.left * 31 + this.top) * 31 + this.right) * 31 + this.bottom) * 31 + this.oldLeft) * 31 + this.oldTop) * 31 + this.oldRight) * 31 + this.oldBottom;
   }

   @Override
   public final String toString() {
      // Lists every field by name in declaration order, such as ViewSizeChanges(left=0, top=0, ...
      // oldBottom=0).
      return "ViewSizeChanges(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ", oldLeft=" + this.oldLeft + ", oldTop=" + this.oldTop + ", oldRight=" + this.oldRight + ", oldBottom=" + this.oldBottom + ")";
   }
}
