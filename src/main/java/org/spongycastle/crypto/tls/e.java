package org.spongycastle.crypto.tls;

import java.util.Vector;

class e {
  private short a;
  private byte[] b;
  /**
   * Unfilled byte ranges as half-open [start, end), kept sorted and non-overlapping.
   */
  private Vector c = new Vector();

  e(short msgType, int length) {
    this.a = msgType;
    this.b = new byte[length];

    c.addElement(new a(0, length));
  }

  short a() {
    return a;
  }

  byte[] b() {
    // Null until every gap is filled.
    return c.isEmpty() ? b : null;
  }

  void a(short msgType, int length, byte[] buf, int off, int fragment_offset, int fragment_length) {
    int fragment_end = fragment_offset + fragment_length;
    // A fragment with a different type or total length, or running past the end, is ignored.
    if (this.a != msgType || this.b.length != length || fragment_end > length)
      return;

    if (fragment_length == 0) {
      // NOTE: Empty messages still need to be handled
      if (fragment_offset == 0 && !c.isEmpty()
          && ((a) c.firstElement()).b() == 0) {
        c.removeElementAt(0);
      }
      return;
    }

    // Check/update any gaps that are covered by this fragment
    for (int i = 0; i < c.size(); ++i) {
      a gap = (a) c.elementAt(i);
      if (gap.a() >= fragment_end) {
        // All remaining gaps represent later data
        break;
      }
      if (gap.b() <= fragment_offset) {
        // This gap represents earlier data
        continue;
      }
      int copy_start = Math.max(gap.a(), fragment_offset);
      int copy_end = Math.min(gap.b(), fragment_end);
      int copy_length = copy_end - copy_start;

      // Source index is relative to the fragment. Gap start 12 with fragment offset 10 reads from
      // buf[off + 2].
      System.arraycopy(buf, off + copy_start - fragment_offset, this.b, copy_start, copy_length);

      if (copy_start == gap.a()) {
        if (copy_end == gap.b()) {
          // Step back so the element shifted into slot i is still checked.
          c.removeElementAt(i--);
        } else {
          gap.a(copy_end);
        }
      } else {
        if (copy_end != gap.b()) {
          // A fragment strictly inside a gap splits it. [0,100) with [40,60) leaves [0,40) and
          // [60,100). ++i skips the new tail.
          c.insertElementAt(new a(copy_end, gap.b()), ++i);
        }
        gap.b(copy_start);
      }
    }
  }

  void c() {
    // Marks the whole body missing again. Old bytes stay until overwritten.
    c.removeAllElements();
    c.addElement(new a(0, this.b.length));
  }

  private static class a {
    private int a, b;

    a(int start, int end) {
      this.a = start;
      this.b = end;
    }

    public int a() {
      return a;
    }

    public void a(int start) {
      this.a = start;
    }

    public int b() {
      return b;
    }

    public void b(int end) {
      this.b = end;
    }
  }
}
