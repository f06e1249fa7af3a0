package org.spongycastle.crypto.tls;

import java.util.Vector;

class DTLSReassembler {
  private short msg_type;
  private byte[] body;
  /**
   * Unfilled byte ranges as half-open [start, end), kept sorted and non-overlapping.
   */
  private Vector missing = new Vector();

  DTLSReassembler(short msgType, int length) {
    this.msg_type = msgType;
    this.body = new byte[length];

    missing.addElement(new Range(0, length));
  }

  short getMsgType() {
    return msg_type;
  }

  byte[] getBodyIfComplete() {
    // Null until every gap is filled.
    return missing.isEmpty() ? body : null;
  }

  void contributeFragment(short msgType, int length, byte[] buf, int off, int fragment_offset, int fragment_length) {
    int fragment_end = fragment_offset + fragment_length;
    // A fragment with a different type or total length, or running past the end, is ignored.
    if (this.msg_type != msgType || this.body.length != length || fragment_end > length)
      return;

    if (fragment_length == 0) {
      // NOTE: Empty messages still need to be handled
      if (fragment_offset == 0 && !missing.isEmpty()
          && ((Range) missing.firstElement()).getEnd() == 0) {
        missing.removeElementAt(0);
      }
      return;
    }

    // Check/update any gaps that are covered by this fragment
    for (int i = 0; i < missing.size(); ++i) {
      Range gap = (Range) missing.elementAt(i);
      if (gap.getStart() >= fragment_end) {
        // All remaining gaps represent later data
        break;
      }
      if (gap.getEnd() <= fragment_offset) {
        // This gap represents earlier data
        continue;
      }
      int copy_start = Math.max(gap.getStart(), fragment_offset);
      int copy_end = Math.min(gap.getEnd(), fragment_end);
      int copy_length = copy_end - copy_start;

      // Source index is relative to the fragment. Gap start 12 with fragment offset 10 reads from
      // buf[off + 2].
      System.arraycopy(buf, off + copy_start - fragment_offset, this.body, copy_start, copy_length);

      if (copy_start == gap.getStart()) {
        if (copy_end == gap.getEnd()) {
          // Step back so the element shifted into slot i is still checked.
          missing.removeElementAt(i--);
        } else {
          gap.setStart(copy_end);
        }
      } else {
        if (copy_end != gap.getEnd()) {
          // A fragment strictly inside a gap splits it. [0,100) with [40,60) leaves [0,40) and
          // [60,100). ++i skips the new tail.
          missing.insertElementAt(new Range(copy_end, gap.getEnd()), ++i);
        }
        gap.setEnd(copy_start);
      }
    }
  }

  void reset() {
    // Marks the whole body missing again. Old bytes stay until overwritten.
    missing.removeAllElements();
    missing.addElement(new Range(0, this.body.length));
  }

  private static class Range {
    private int start, end;

    Range(int start, int end) {
      this.start = start;
      this.end = end;
    }

    public int getStart() {
      return start;
    }

    public void setStart(int start) {
      this.start = start;
    }

    public int getEnd() {
      return end;
    }

    public void setEnd(int end) {
      this.end = end;
    }
  }
}
