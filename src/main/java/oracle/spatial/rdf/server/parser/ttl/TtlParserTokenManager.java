/*
 * Splits a character stream into tokens for a parser, returning one Token per getNextToken call
 * with its kind, image, line and column span and an absolute offset range. Each call first runs a
 * chain of literal steps (the jjMoveStringLiteralDfa methods), which track as a bitmask of kinds
 * which fixed strings could still match. Every path through them ends in jjMoveNfa_0, which
 * rescans the same characters with a state-set automaton and keeps the longer match, or on a tie
 * the smaller kind. The fields jjmatchedKind and jjmatchedPos carry the best match between these
 * stages, and input_stream is backed up so the stream ends just after the chosen token.
 * getNextToken then classifies the kind through jjtoToken and jjtoSpecial: tokens are returned,
 * special tokens are chained onto the next token's specialToken, and the rest are dropped.
 */
package oracle.spatial.rdf.server.parser.ttl;

public class TtlParserTokenManager implements TtlParserConstants {


    /**
     * Runs on every token getNextToken returns, including the end-of-input token, to add character
     * offsets. The end is begin plus image length, so a kind whose image comes from
     * jjstrLiteralImages gets that literal's length. When no offset is available the begin is -1
     * and the end is image length minus one. Special tokens chained through specialToken are built
     * by jjFillToken alone, so these two fields are not set on them here.
     */
    public void CommonTokenAction(Token t) {
        t.absoluteBeginColumn = getCurrentTokenAbsolutePosition();
        t.absoluteEndColumn = t.absoluteBeginColumn + t.image.length();
    }
    
    /**
     * input_stream is declared as SimpleCharStream, so the instanceof test fails only when the
     * field is null; in that case -1 is returned instead of a NullPointerException being thrown by
     * the call.
     */
    public int getCurrentTokenAbsolutePosition() {
        if (input_stream instanceof SimpleCharStream) {
            return input_stream.getAbsoluteTokenBengin();
        }
        else {
            return -1;
        }
    }

  public  java.io.PrintStream debugStream = System.out;
  public  void setDebugStream(java.io.PrintStream ds) { debugStream = ds; }
/**
 * Records a finished literal match of the given kind ending at index pos and returns pos + 1, the
 * number of characters that match covers.
 */
private final int jjStopAtPos(int pos, int kind)
{
   jjmatchedKind = kind;
   jjmatchedPos = pos;
   return pos + 1;
}
/**
 * First literal step, entered with curChar already holding the token's first character from
 * BeginToken. A character that is a whole one-character literal sets jjmatchedKind at once; a
 * character that can begin a longer literal passes a bitmask of candidate kinds, bit k standing
 * for kind k, to the next step; anything else goes to the automaton at position 0 with no literal
 * recorded.
 */
private final int jjMoveStringLiteralDfa0_0()
{
   switch(curChar)
   {
      // Codes 9, 10, 13 and 32 give kinds 2, 3, 4 and 1; those kinds have no bit in jjtoToken or
      // jjtoSpecial, so getNextToken drops them once jjMoveNfa_0 confirms the match.
      case 9:
         jjmatchedKind = 2;
         return jjMoveNfa_0(0, 0);
      case 10:
         jjmatchedKind = 3;
         return jjMoveNfa_0(0, 0);
      case 13:
         jjmatchedKind = 4;
         return jjMoveNfa_0(0, 0);
      case 32:
         jjmatchedKind = 1;
         return jjMoveNfa_0(0, 0);
      // One-character literals still run jjMoveNfa_0(0, 0), because the automaton may find a
      // longer match from the same start; setting jjmatchedKind first gives it the literal result
      // to compare against.
      case 40:
         jjmatchedKind = 47;
         return jjMoveNfa_0(0, 0);
      case 41:
         jjmatchedKind = 48;
         return jjMoveNfa_0(0, 0);
      case 44:
         jjmatchedKind = 44;
         return jjMoveNfa_0(0, 0);
      case 46:
         jjmatchedKind = 40;
         return jjMoveNfa_0(0, 0);
      case 59:
         jjmatchedKind = 43;
         return jjMoveNfa_0(0, 0);
      // 0xc0L sets bits 6 and 7, so kinds 6 and 7 are both still possible after this character;
      // the next character decides between them.
      case 64:
         return jjMoveStringLiteralDfa1_0(0xc0L);
      // Each mask in this switch names one candidate kind by its bit: 0x800L is kind 11, 0x200L
      // kind 9, 0x2000L kind 13, 0x1000L kind 12 and 0x100L kind 8.
      case 66:
         return jjMoveStringLiteralDfa1_0(0x800L);
      case 70:
         return jjMoveStringLiteralDfa1_0(0x200L);
      case 71:
         return jjMoveStringLiteralDfa1_0(0x2000L);
      case 80:
         return jjMoveStringLiteralDfa1_0(0x1000L);
      case 84:
         return jjMoveStringLiteralDfa1_0(0x100L);
      case 91:
         jjmatchedKind = 45;
         return jjMoveNfa_0(0, 0);
      case 93:
         jjmatchedKind = 46;
         return jjMoveNfa_0(0, 0);
      // 0x2000000000000L is bit 49, the only candidate reachable from this character; the next
      // step completes kind 49 when the same code 94 repeats.
      case 94:
         return jjMoveStringLiteralDfa1_0(0x2000000000000L);
      // Kind 10 is complete after this single character, yet the automaton still runs and can
      // replace it with a longer match that begins with the same code.
      case 97:
         jjmatchedKind = 10;
         return jjMoveNfa_0(0, 0);
      // Codes 102 and 116 pass the same masks as 70 and 84, so kinds 9 and 8 accept either of two
      // codes as their first character, while kinds 11, 12 and 13 each have a single entry.
      case 102:
         return jjMoveStringLiteralDfa1_0(0x200L);
      case 116:
         return jjMoveStringLiteralDfa1_0(0x100L);
      case 123:
         jjmatchedKind = 41;
         return jjMoveNfa_0(0, 0);
      case 125:
         jjmatchedKind = 42;
         return jjMoveNfa_0(0, 0);
      // A character that starts no literal leaves jjmatchedKind at 0x7fffffff as set by
      // getNextToken, so only the automaton can produce a match.
      default :
         return jjMoveNfa_0(0, 0);
   }
}
/**
 * Second literal step: reads one more character and picks the mask of kinds whose second character
 * it is. The mask is not intersected here; it is passed with active0 to the third step, which
 * keeps only kinds present in both, so a shared mask such as 0xa00L cannot revive a kind that was
 * never started.
 */
private final int jjMoveStringLiteralDfa1_0(long active0)
{
   // Running out of input after one character is not an error here; no multi-character literal is
   // complete, so the automaton decides alone from position 0.
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 0);
   }
   switch(curChar)
   {
      // 0xa00L carries kinds 9 and 11 together because both accept code 65 second; the
      // intersection in the next step keeps only the one whose first character was read. 0x3100L
      // likewise covers kinds 8, 12 and 13.
      case 65:
         return jjMoveStringLiteralDfa2_0(active0, 0xa00L);
      case 66:
         return jjMoveStringLiteralDfa2_0(active0, 0x40L);
      case 80:
         return jjMoveStringLiteralDfa2_0(active0, 0x80L);
      case 82:
         return jjMoveStringLiteralDfa2_0(active0, 0x3100L);
      // A second code 94 completes kind 49 at index 1, but only if kind 49 was the candidate; the
      // automaton run after the switch can still replace it with a longer match.
      case 94:
         if ((active0 & 0x2000000000000L) != 0L)
         {
            jjmatchedKind = 49;
            jjmatchedPos = 1;
         }
         break;
      case 97:
         return jjMoveStringLiteralDfa2_0(active0, 0x200L);
      case 98:
         return jjMoveStringLiteralDfa2_0(active0, 0x40L);
      case 112:
         return jjMoveStringLiteralDfa2_0(active0, 0x80L);
      case 114:
         return jjMoveStringLiteralDfa2_0(active0, 0x100L);
      default :
         break;
   }
   // Every branch that does not return reaches this call, so the automaton runs with curPos 1 over
   // the two characters read so far.
   return jjMoveNfa_0(0, 1);
}
/**
 * Third literal step. active0 &= old0 keeps kinds that were candidates before and also accept the
 * character just read: old0 0x800L with active0 0xa00L leaves 0x800L, kind 11 alone. A zero result
 * means no literal can go on, so the automaton takes over at the last index reached without
 * reading further.
 */
private final int jjMoveStringLiteralDfa2_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 1);
   // End of input partway through a literal hands the two characters already read to the
   // automaton; nothing has been recorded for them, since no multi-character literal ends this
   // early.
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 1);
   }
   switch(curChar)
   {
      // 0x2040L keeps kinds 6 and 13 alive on the same code; the intersection in the fourth step
      // drops whichever was not started.
      case 65:
         return jjMoveStringLiteralDfa3_0(active0, 0x2040L);
      case 69:
         return jjMoveStringLiteralDfa3_0(active0, 0x1000L);
      case 76:
         return jjMoveStringLiteralDfa3_0(active0, 0x200L);
      case 82:
         return jjMoveStringLiteralDfa3_0(active0, 0x80L);
      case 83:
         return jjMoveStringLiteralDfa3_0(active0, 0x800L);
      case 85:
         return jjMoveStringLiteralDfa3_0(active0, 0x100L);
      case 97:
         return jjMoveStringLiteralDfa3_0(active0, 0x40L);
      case 108:
         return jjMoveStringLiteralDfa3_0(active0, 0x200L);
      case 114:
         return jjMoveStringLiteralDfa3_0(active0, 0x80L);
      case 117:
         return jjMoveStringLiteralDfa3_0(active0, 0x100L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 2);
}
/**
 * Fourth literal step, where the shortest multi-character literals finish: kinds 8 and 11 complete
 * at index 3, while kind 7 can still grow.
 */
private final int jjMoveStringLiteralDfa3_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 2);
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 2);
   }
   switch(curChar)
   {
      // The completed kind is recorded before calling the next step with 0x80L. Kind 7 is never a
      // candidate together with kind 8 or 11, so for those the next step's intersection is zero
      // and the recorded kind and index 3 stand as the literal result.
      case 69:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 3;
         }
         else if ((active0 & 0x800L) != 0L)
         {
            jjmatchedKind = 11;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0x80L);
      case 70:
         return jjMoveStringLiteralDfa4_0(active0, 0x1000L);
      case 80:
         return jjMoveStringLiteralDfa4_0(active0, 0x2000L);
      case 83:
         return jjMoveStringLiteralDfa4_0(active0, 0x240L);
      // This second code completes only kind 8, not kind 11, so kind 11 accepts only code 69 at
      // this position.
      case 101:
         if ((active0 & 0x100L) != 0L)
         {
            jjmatchedKind = 8;
            jjmatchedPos = 3;
         }
         return jjMoveStringLiteralDfa4_0(active0, 0x80L);
      case 115:
         return jjMoveStringLiteralDfa4_0(active0, 0x240L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 3);
}
/**
 * Fifth literal step: kinds 6, 9 and 13 finish at index 4, and kinds 7 and 12 continue to the next
 * step.
 */
private final int jjMoveStringLiteralDfa4_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 3);
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 3);
   }
   switch(curChar)
   {
      // Cases that complete a kind break instead of returning, because no longer literal shares
      // that prefix; the automaton then runs over the five characters read.
      case 69:
         if ((active0 & 0x40L) != 0L)
         {
            jjmatchedKind = 6;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 4;
         }
         break;
      case 70:
         return jjMoveStringLiteralDfa5_0(active0, 0x80L);
      // Kind 13 completes only on code 72, with no second code, so it matches in one form only.
      case 72:
         if ((active0 & 0x2000L) != 0L)
         {
            jjmatchedKind = 13;
            jjmatchedPos = 4;
         }
         break;
      case 73:
         return jjMoveStringLiteralDfa5_0(active0, 0x1000L);
      case 101:
         if ((active0 & 0x40L) != 0L)
         {
            jjmatchedKind = 6;
            jjmatchedPos = 4;
         }
         else if ((active0 & 0x200L) != 0L)
         {
            jjmatchedKind = 9;
            jjmatchedPos = 4;
         }
         break;
      case 102:
         return jjMoveStringLiteralDfa5_0(active0, 0x80L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 4);
}
/**
 * Sixth literal step: kind 12 finishes at index 5 on code 88, and kind 7 continues on either of
 * two codes.
 */
private final int jjMoveStringLiteralDfa5_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 4);
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 4);
   }
   switch(curChar)
   {
      case 73:
         return jjMoveStringLiteralDfa6_0(active0, 0x80L);
      case 88:
         if ((active0 & 0x1000L) != 0L)
         {
            jjmatchedKind = 12;
            jjmatchedPos = 5;
         }
         break;
      case 105:
         return jjMoveStringLiteralDfa6_0(active0, 0x80L);
      default :
         break;
   }
   return jjMoveNfa_0(0, 5);
}
/**
 * Last literal step: kind 7 finishes at index 6 on either of two codes. No literal is longer, so
 * every path ends in the automaton at position 6.
 */
private final int jjMoveStringLiteralDfa6_0(long old0, long active0)
{
   if (((active0 &= old0)) == 0L)
      return jjMoveNfa_0(0, 5);
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) {
      return jjMoveNfa_0(0, 5);
   }
   switch(curChar)
   {
      case 88:
         if ((active0 & 0x80L) != 0L)
         {
            jjmatchedKind = 7;
            jjmatchedPos = 6;
         }
         break;
      case 120:
         if ((active0 & 0x80L) != 0L)
         {
            jjmatchedKind = 7;
            jjmatchedPos = 6;
         }
         break;
      default :
         break;
   }
   return jjMoveNfa_0(0, 6);
}
/**
 * Bitmap tables for characters of code 128 and above, read only by the jjCanMove methods. Each
 * array holds 256 bits as four longs, indexed by the top two bits of a byte (i1 or i2) and then by
 * its low six bits; jjbitVec0 is read with the high byte in jjCanMove_0 and with the low byte for
 * high byte 48 in the other two.
 */
static final long[] jjbitVec0 = {
   0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec2 = {
   0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
/**
 * jjbitVec3 is consulted only in the default branches of jjCanMove_1 and jjCanMove_2 and is
 * indexed by the high byte, so one bit there accepts or rejects a whole block of 256 characters.
 */
static final long[] jjbitVec3 = {
   0xfffe7000fffffff6L, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x5e00000000ffffffL
};
static final long[] jjbitVec4 = {
   0x0L, 0x0L, 0x0L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec5 = {
   0x0L, 0xbfff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec6 = {
   0x3000L, 0xffff000000000000L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec7 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffL, 0x0L
};
static final long[] jjbitVec8 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffL
};
static final long[] jjbitVec9 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffff00000000ffffL
};
static final long[] jjbitVec10 = {
   0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0x3fffffffffffffffL
};
static final long[] jjbitVec11 = {
   0x0L, 0x0L, 0x80000000000000L, 0xff7fffffff7fffffL
};
static final long[] jjbitVec12 = {
   0xffffffffffffffffL, 0xbfffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL
};
static final long[] jjbitVec13 = {
   0x8000000000003000L, 0xffff000000000001L, 0xffffffffffffffffL, 0xffffffffffffffffL
};
/**
 * Simulates the automaton for the patterns the literal steps do not cover, starting again from the
 * token's first character, then reconciles its result with the literal match in jjmatchedKind and
 * jjmatchedPos. The automaton keeps the longest match, and among matches of equal length the
 * smallest kind. The literal result survives only when it is longer, or equally long with a
 * smaller kind. The return value is the number of characters read from the token start.
 */
private final int jjMoveNfa_0(int startState, int curPos)
{
   // The literal result is saved because the loop below overwrites jjmatchedKind and jjmatchedPos
   // whenever a state accepts.
   int strKind = jjmatchedKind;
   int strPos = jjmatchedPos;
   int seenUpto;
   // Rescan from the token start so the NFA can compete with the literal match found so far.
   input_stream.backup(seenUpto = curPos + 1);
   // Characters that were just backed over were read once already, so failing to reread them is
   // raised as an Error and not treated as end of input.
   try { curChar = input_stream.readChar(); }
   catch(java.io.IOException e) { throw new Error("Internal Error"); }
   // curPos now counts from the token start again; index 0 is the character in curChar.
   curPos = 0;
   int startsAt = 0;
   // jjstateSet is two halves of 327 slots: the states for the current character sit between
   // startsAt and i, and new states are written from jjnewStateCnt. Starting jjnewStateCnt at 327
   // while the start state sits at index 0 sends the first round's output to the upper half.
   jjnewStateCnt = 327;
   int i = 1;
   jjstateSet[0] = startState;
   // 0x7fffffff means no state has accepted on the current character; accepting states lower it
   // only through kind > N checks, so the smallest kind wins among matches ending at the same
   // index.
   int kind = 0x7fffffff;
   for (;;)
   {
      // jjround tags the states added this round so jjCheckNAdd can skip duplicates; before the
      // counter would overflow, ReInitRounds resets it and every tag so no stale tag equals the
      // new round.
      if (++jjround == 0x7fffffff)
         ReInitRounds();
      // Codes below 64 are tested with l = 1L << curChar, one bit per code, so each mask constant
      // in this branch is a set of codes 0 to 63; code 46, for example, gives bit 46.
      if (curChar < 64)
      {
         long l = 1L << curChar;
         do
         {
            // States are popped from the current half; each case tests curChar against that
            // state's character set and pushes the states that may take the next character.
            switch(jjstateSet[--i])
            {
               // State 0 is the start state and fans out to every pattern that may begin with
               // curChar. The first if-chain and the second one run independently, so one
               // character can start several patterns; code 39 adds state 134 through the first
               // chain and states 95, 96 and 97 through the second.
               case 0:
                  if ((0x3ff000000000000L & l) != 0L)
                  {
                     // A start character in this mask is already a one-character kind 19 match;
                     // jjCheckNAddStates(0, 6) pushes states 305, 306, 307, 315, 316, 321 and 322,
                     // through which later characters can extend it.
                     if (kind > 19)
                        kind = 19;
                     jjCheckNAddStates(0, 6);
                  }
                  else if ((0x280000000000L & l) != 0L)
                     jjCheckNAddStates(7, 12);
                  else if (curChar == 46)
                     jjCheckNAddTwoStates(308, 310);
                  else if (curChar == 58)
                  {
                     // A lone code 58 is already a kind 15 match; states 197, 232 and 235, from
                     // jjnextStates[13..15], let later characters extend it into kind 16.
                     if (kind > 15)
                        kind = 15;
                     jjCheckNAddStates(13, 15);
                  }
                  else if (curChar == 34)
                     jjstateSet[jjnewStateCnt++] = 158;
                  else if (curChar == 39)
                     jjstateSet[jjnewStateCnt++] = 134;
                  else if (curChar == 60)
                     jjCheckNAddStates(16, 18);
                  else if (curChar == 35)
                  {
                     // Code 35 starts kind 5, which jjtoSpecial marks as special, so getNextToken
                     // attaches it to the next returned token; states 1, 2 and 4 extend it.
                     if (kind > 5)
                        kind = 5;
                     jjCheckNAddStates(19, 21);
                  }
                  // This second chain is not an else of the first, so the delimiters 39 and 34
                  // start both the one-delimiter patterns here (states 95 to 97 or 77 to 79) and
                  // the three-delimiter patterns above (through states 134 or 158), and code 48
                  // also starts the path through state 74.
                  if (curChar == 39)
                     jjCheckNAddStates(22, 24);
                  else if (curChar == 34)
                     jjCheckNAddStates(25, 27);
                  else if (curChar == 48)
                     jjstateSet[jjnewStateCnt++] = 74;
                  break;
               // State 1 loops on any code below 64 outside state 2's mask, 0x2400L, which is its
               // exact complement in this range, keeping kind 5 accepting after every character.
               // States 2 and 4 offer one closing character, or the pair 13 then 10 through state
               // 3, after which the match cannot grow.
               case 1:
                  if ((0xffffffffffffdbffL & l) == 0L)
                     break;
                  if (kind > 5)
                     kind = 5;
                  jjCheckNAddStates(19, 21);
                  break;
               case 2:
                  if ((0x2400L & l) != 0L && kind > 5)
                     kind = 5;
                  break;
               // State 3 accepts only when code 10 follows the 13 seen by state 4, so that pair
               // closes kind 5 as one unit and the 10 is not left for the next token.
               case 3:
                  if (curChar == 10 && kind > 5)
                     kind = 5;
                  break;
               case 4:
                  if (curChar == 13)
                     jjstateSet[jjnewStateCnt++] = 3;
                  break;
               // States 5 to 22 form the kind 14 pattern: it opens with code 60, loops through
               // states 6, 7 and 8 on each allowed character, and accepts only when state 7 sees
               // code 62.
               case 5:
                  if (curChar == 60)
                     jjCheckNAddStates(16, 18);
                  break;
               case 6:
                  if ((0xaffffffa00000000L & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               case 7:
                  if (curChar == 62 && kind > 14)
                     kind = 14;
                  break;
               // After an escape from state 8, state 9 and then states 10 to 13 consume exactly
               // four characters of the same class, and state 14 and then states 15 to 21 and 13
               // consume exactly eight, before rejoining the loop at states 6 to 8; state 22 takes
               // a single character instead.
               case 10:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 11;
                  break;
               case 11:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 12;
                  break;
               case 12:
               case 21:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(13);
                  break;
               case 13:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               case 15:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 16;
                  break;
               case 16:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 17;
                  break;
               case 17:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 18;
                  break;
               case 18:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 19;
                  break;
               case 19:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 20;
                  break;
               case 20:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 21;
                  break;
               // State 22 takes one character from mask 0x8400000000L after an escape in the kind
               // 14 body and rejoins states 6 to 8; for codes 64 to 127 it tests a different mask.
               case 22:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               // State 23 is reached only after code 95 at the start and needs code 58 next; it
               // then opens either the first character of a kind 17 run at state 24 or an escape
               // at state 54.
               case 23:
                  if (curChar == 58)
                     jjAddStates(28, 29);
                  break;
               // States 24 and 59 both accept a first character for kind 17, one directly and one
               // as the end of an escape's fixed run, and both continue into states 25, 26 and 27.
               case 24:
               case 59:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddStates(30, 32);
                  break;
               // State 25 keeps the run going on mask 0x3ff600000000000L while state 26 accepts on
               // 0x3ff200000000000L, which lacks one of its bits; a character only state 25 takes
               // can sit inside a kind 17 match but cannot be its last character.
               case 25:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(30, 32);
                  break;
               case 26:
                  if ((0x3ff200000000000L & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               // States 28 to 53 repeat the four- and eight-character escape runs for kind 17:
               // those ending at state 32 rejoin the loop, while those ending at state 45 accept
               // kind 17 without continuing.
               case 29:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 30;
                  break;
               case 30:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 31;
                  break;
               case 31:
               case 40:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(32);
                  break;
               case 32:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(30, 32);
                  break;
               case 34:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 35:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 36:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 37;
                  break;
               case 37:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 38;
                  break;
               case 38:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 39;
                  break;
               case 39:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 40;
                  break;
               case 42:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 43;
                  break;
               case 43:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 44;
                  break;
               case 44:
               case 53:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(45);
                  break;
               case 45:
                  if ((0x3ff000000000000L & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               case 47:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 48;
                  break;
               case 48:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 49;
                  break;
               case 49:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 50;
                  break;
               case 50:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 51;
                  break;
               case 51:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 52;
                  break;
               case 52:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 53;
                  break;
               case 56:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 57:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 58;
                  break;
               case 58:
               case 67:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(59);
                  break;
               case 61:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 62:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 63;
                  break;
               case 63:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 64;
                  break;
               case 64:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 65;
                  break;
               case 65:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 66;
                  break;
               case 66:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 67;
                  break;
               // Code 45 must be followed by a character that state 72 accepts, so a trailing 45
               // is never part of kind 18; the match ends at the last run character before it and
               // the 45 starts the next token.
               case 71:
                  if (curChar == 45)
                     jjCheckNAdd(72);
                  break;
               case 72:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(71, 72);
                  break;
               // States 73, 74 and 75 form a second kind 19 path: code 48, one character from
               // state 74's mask, then a run in state 75 that accepts after each character.
               case 73:
                  if (curChar == 48)
                     jjstateSet[jjnewStateCnt++] = 74;
                  break;
               case 75:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 19)
                     kind = 19;
                  jjstateSet[jjnewStateCnt++] = 75;
                  break;
               // States 76 to 93 form the one-delimiter kind 23 pattern: state 77 loops on body
               // characters, 78 ends it on code 34, and an escape either takes one character
               // through state 80 or runs four (81 to 85) or eight (86 to 93, then 84 and 85)
               // characters before returning to states 77 to 79.
               case 76:
                  if (curChar == 34)
                     jjCheckNAddStates(25, 27);
                  break;
               case 77:
                  if ((0xfffffffbffffdbffL & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 78:
                  if (curChar == 34 && kind > 23)
                     kind = 23;
                  break;
               case 80:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 82:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 83;
                  break;
               case 83:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 84;
                  break;
               case 84:
               case 93:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(85);
                  break;
               case 85:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 87:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 88;
                  break;
               case 88:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 89;
                  break;
               case 89:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 90;
                  break;
               case 90:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 91;
                  break;
               case 91:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 92;
                  break;
               case 92:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 93;
                  break;
               // States 94 to 111 mirror that layout for kind 24 with delimiter 39: state 95
               // loops, 96 ends on code 39, and states 97 to 111 handle escapes.
               case 94:
                  if (curChar == 39)
                     jjCheckNAddStates(22, 24);
                  break;
               case 95:
                  if ((0xffffff7fffffdbffL & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 96:
                  if (curChar == 39 && kind > 24)
                     kind = 24;
                  break;
               case 98:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 100:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 101;
                  break;
               case 101:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 102;
                  break;
               case 102:
               case 111:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(103);
                  break;
               case 103:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 105:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 106;
                  break;
               case 106:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 107;
                  break;
               case 107:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 108;
                  break;
               case 108:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 109;
                  break;
               case 109:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 110;
                  break;
               case 110:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 111;
                  break;
               // States 112 to 131 are the body of kind 25, opened by three codes 39 through
               // states 134 and 112. State 114 loops on body characters, and states 113, 115 and
               // 116 let one or two 39s appear inside while a run continuing through 133 and 132
               // ends the token.
               case 112:
                  if (curChar == 39)
                     jjCheckNAddStates(33, 36);
                  break;
               case 113:
               case 116:
                  if (curChar == 39)
                     jjCheckNAddTwoStates(114, 117);
                  break;
               case 114:
                  if ((0xffffff7fffffffffL & l) != 0L)
                     jjCheckNAddStates(33, 36);
                  break;
               case 115:
                  if (curChar == 39)
                     jjAddStates(37, 38);
                  break;
               case 118:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(33, 36);
                  break;
               case 120:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 121;
                  break;
               case 121:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 122;
                  break;
               case 122:
               case 131:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(123);
                  break;
               case 123:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(33, 36);
                  break;
               case 125:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 126;
                  break;
               case 126:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 127;
                  break;
               case 127:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 128;
                  break;
               case 128:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 129;
                  break;
               case 129:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 130;
                  break;
               case 130:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 131;
                  break;
               case 132:
                  if (curChar == 39 && kind > 25)
                     kind = 25;
                  break;
               case 133:
                  if (curChar == 39)
                     jjstateSet[jjnewStateCnt++] = 132;
                  break;
               // State 134 sees the second code 39 and state 112 the third; only then does the
               // three-delimiter body begin, so fewer than three 39s leave the match to the
               // one-delimiter pattern.
               case 134:
                  if (curChar == 39)
                     jjstateSet[jjnewStateCnt++] = 112;
                  break;
               case 135:
                  if (curChar == 39)
                     jjstateSet[jjnewStateCnt++] = 134;
                  break;
               // States 136 to 159 mirror the kind 25 layout for kind 26 with delimiter 34: states
               // 158 and 136 open it after three 34s, and states 157 and 156 close it.
               case 136:
                  if (curChar == 34)
                     jjCheckNAddStates(39, 42);
                  break;
               case 137:
               case 140:
                  if (curChar == 34)
                     jjCheckNAddTwoStates(138, 141);
                  break;
               case 138:
                  if ((0xfffffffbffffffffL & l) != 0L)
                     jjCheckNAddStates(39, 42);
                  break;
               case 139:
                  if (curChar == 34)
                     jjAddStates(43, 44);
                  break;
               case 142:
                  if ((0x8400000000L & l) != 0L)
                     jjCheckNAddStates(39, 42);
                  break;
               case 144:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 145;
                  break;
               case 145:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 146;
                  break;
               case 146:
               case 155:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(147);
                  break;
               case 147:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(39, 42);
                  break;
               case 149:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 150;
                  break;
               case 150:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 151;
                  break;
               case 151:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 152;
                  break;
               case 152:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 153;
                  break;
               case 153:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 154;
                  break;
               case 154:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 155;
                  break;
               case 156:
                  if (curChar == 34 && kind > 26)
                     kind = 26;
                  break;
               case 157:
                  if (curChar == 34)
                     jjstateSet[jjnewStateCnt++] = 156;
                  break;
               case 158:
                  if (curChar == 34)
                     jjstateSet[jjnewStateCnt++] = 136;
                  break;
               case 159:
                  if (curChar == 34)
                     jjstateSet[jjnewStateCnt++] = 158;
                  break;
               // State 161 re-adds itself and state 162 through jjAddStates for each character in
               // mask 0x100002600L, so any number of such characters may sit between codes 91 and
               // 93.
               case 161:
                  if ((0x100002600L & l) != 0L)
                     jjAddStates(45, 46);
                  break;
               // States 164 and 165 split inside from last as states 25 and 26 do: 164 loops on
               // the wider mask, 165 takes the last character, and 166 then needs code 58 to
               // accept kind 15.
               case 164:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(47, 49);
                  break;
               case 165:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjCheckNAdd(166);
                  break;
               case 166:
                  if (curChar == 58 && kind > 15)
                     kind = 15;
                  break;
               case 169:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 170;
                  break;
               case 170:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 171;
                  break;
               case 171:
               case 180:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(172);
                  break;
               case 172:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(47, 49);
                  break;
               case 174:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 175;
                  break;
               case 175:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 176;
                  break;
               case 176:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 177;
                  break;
               case 177:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 178;
                  break;
               case 178:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 179;
                  break;
               case 179:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 180;
                  break;
               case 182:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 183;
                  break;
               case 183:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 184;
                  break;
               case 184:
               case 193:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(185);
                  break;
               case 185:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(166);
                  break;
               case 187:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 188;
                  break;
               case 188:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 189;
                  break;
               case 189:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 190;
                  break;
               case 190:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 191;
                  break;
               case 191:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 192;
                  break;
               case 192:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 193;
                  break;
               // States 194 and 195 run alongside 164 and 165 but lead to state 196, whose code 58
               // pushes states 197, 232 and 235, so the same prefix can go on into kind 16.
               case 194:
                  if ((0x3ff600000000000L & l) != 0L)
                     jjCheckNAddStates(50, 52);
                  break;
               case 195:
                  if ((0x3ff200000000000L & l) != 0L)
                     jjCheckNAdd(196);
                  break;
               case 196:
                  if (curChar == 58)
                     jjCheckNAddStates(13, 15);
                  break;
               // State 197 takes the first character after code 58 and accepts kind 16; states
               // 198, 199, 200 and 206 then allow more characters, escapes after code 92, or code
               // 37 pairs.
               case 197:
                  if ((0x7ff000000000000L & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 198:
                  if ((0x7ff600000000000L & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               case 199:
                  if ((0x7ff200000000000L & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               case 202:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 203;
                  break;
               case 203:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 204;
                  break;
               case 204:
               case 207:
               case 217:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(205);
                  break;
               case 205:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               // Code 37 must be followed by exactly two characters of the class tested by states
               // 207 to 209: state 207 then rejoins the loop, and state 208 through 209 ends kind
               // 16 there.
               case 206:
                  if (curChar == 37)
                     jjAddStates(57, 58);
                  break;
               case 208:
               case 222:
               case 230:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(209);
                  break;
               case 209:
                  if ((0x3ff000000000000L & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               case 211:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 212;
                  break;
               case 212:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 213;
                  break;
               case 213:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 214;
                  break;
               case 214:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 215;
                  break;
               case 215:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 216;
                  break;
               case 216:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 217;
                  break;
               // After escape code 92 at state 200, state 218 takes one character from its mask
               // and continues the loop, while state 231 takes the same set but ends kind 16 on
               // it.
               case 218:
                  if ((0xa800fffa00000000L & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               case 220:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 221;
                  break;
               case 221:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 222;
                  break;
               case 224:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 225;
                  break;
               case 225:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 226;
                  break;
               case 226:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 227;
                  break;
               case 227:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 228;
                  break;
               case 228:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 229;
                  break;
               case 229:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 230;
                  break;
               case 231:
                  if ((0xa800fffa00000000L & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               // States 232 to 248 handle a first character after code 58 that is code 37 or an
               // escape from state 235; both accept kind 16 once complete and then join the loop
               // states 198 to 206.
               case 232:
                  if (curChar == 37)
                     jjstateSet[jjnewStateCnt++] = 233;
                  break;
               case 233:
               case 240:
               case 248:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(234);
                  break;
               case 234:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 236:
                  if ((0xa800fffa00000000L & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 238:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 239;
                  break;
               case 239:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 240;
                  break;
               case 242:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 243;
                  break;
               case 243:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 244;
                  break;
               case 244:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 245;
                  break;
               case 245:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 246;
                  break;
               case 246:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 247;
                  break;
               case 247:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 248;
                  break;
               case 251:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 252;
                  break;
               case 252:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 253;
                  break;
               case 253:
               case 262:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(254);
                  break;
               case 254:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(50, 52);
                  break;
               case 256:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 257;
                  break;
               case 257:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 258;
                  break;
               case 258:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 259;
                  break;
               case 259:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 260;
                  break;
               case 260:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 261;
                  break;
               case 261:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 262;
                  break;
               case 264:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 265;
                  break;
               case 265:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 266;
                  break;
               case 266:
               case 275:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(267);
                  break;
               case 267:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(196);
                  break;
               case 269:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 270;
                  break;
               case 270:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 271;
                  break;
               case 271:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 272;
                  break;
               case 272:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 273;
                  break;
               case 273:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 274;
                  break;
               case 274:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 275;
                  break;
               case 278:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 279;
                  break;
               case 279:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 280;
                  break;
               case 280:
               case 289:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(281);
                  break;
               case 281:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(59, 62);
                  break;
               case 283:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 284;
                  break;
               case 284:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 285;
                  break;
               case 285:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 286;
                  break;
               case 286:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 287;
                  break;
               case 287:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 288;
                  break;
               case 288:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 289;
                  break;
               case 291:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 292;
                  break;
               case 292:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 293;
                  break;
               case 293:
               case 302:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAdd(294);
                  break;
               case 294:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(63, 66);
                  break;
               case 296:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 297;
                  break;
               case 297:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 298;
                  break;
               case 298:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 299;
                  break;
               case 299:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 300;
                  break;
               case 300:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 301;
                  break;
               case 301:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 302;
                  break;
               case 303:
                  if (curChar != 58)
                     break;
                  if (kind > 15)
                     kind = 15;
                  jjCheckNAddStates(13, 15);
                  break;
               // A character from mask 0x280000000000L, at the start or through state 304, may
               // come before a number; it leads into states 305, 73, 306, 307, 309 and 314.
               case 304:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAddStates(7, 12);
                  break;
               // State 305 alone yields kind 19 on a run of its class. With a class character,
               // then 46, then another class character, kind 19 is recorded at index 0 and kind 20
               // at index 2 through states 307 and 308, and the later, longer match stands.
               case 305:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 19)
                     kind = 19;
                  jjCheckNAdd(305);
                  break;
               case 306:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(306, 307);
                  break;
               // If input ends or breaks right after code 46, state 308 never accepts, so the
               // token stays at the kind 19 match before the 46 and the 46 is scanned as the next
               // token.
               case 307:
                  if (curChar == 46)
                     jjCheckNAdd(308);
                  break;
               case 308:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 20)
                     kind = 20;
                  jjCheckNAdd(308);
                  break;
               case 309:
                  if (curChar == 46)
                     jjCheckNAdd(310);
                  break;
               case 310:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(310, 311);
                  break;
               // Kind 21 needs a character from mask 0x2000000020L (states 311, 318 or 322), an
               // optional character from 0x280000000000L (states 312, 319 or 323), and at least
               // one run character in state 313, 320 or 324.
               case 312:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(313);
                  break;
               case 313:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 21)
                     kind = 21;
                  jjCheckNAdd(313);
                  break;
               case 314:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddStates(67, 70);
                  break;
               case 315:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(315, 316);
                  break;
               case 316:
                  if (curChar == 46)
                     jjCheckNAddTwoStates(317, 318);
                  break;
               case 317:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(317, 318);
                  break;
               case 319:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(320);
                  break;
               case 320:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 21)
                     kind = 21;
                  jjCheckNAdd(320);
                  break;
               case 321:
                  if ((0x3ff000000000000L & l) != 0L)
                     jjCheckNAddTwoStates(321, 322);
                  break;
               case 323:
                  if ((0x280000000000L & l) != 0L)
                     jjCheckNAdd(324);
                  break;
               case 324:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 21)
                     kind = 21;
                  jjCheckNAdd(324);
                  break;
               case 325:
                  if ((0x3ff000000000000L & l) == 0L)
                     break;
                  if (kind > 19)
                     kind = 19;
                  jjCheckNAddStates(0, 6);
                  break;
               case 326:
                  if (curChar == 46)
                     jjCheckNAddTwoStates(308, 310);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else if (curChar < 128)
      {
         // For codes 64 to 127, curChar & 077 subtracts 64, so the same one-bit-per-code masks
         // cover this range; code 92, for example, gives bit 28.
         long l = 1L << (curChar & 077);
         do
         {
            switch(jjstateSet[--i])
            {
               // In this range the start state begins at most one pattern per character, because
               // these tests form one else-if chain.
               case 0:
                  if ((0x7fffffe07fffffeL & l) != 0L)
                     jjCheckNAddStates(71, 78);
                  else if (curChar == 92)
                     jjAddStates(79, 82);
                  else if (curChar == 91)
                     jjAddStates(45, 46);
                  else if (curChar == 64)
                     jjCheckNAdd(70);
                  else if (curChar == 95)
                     jjstateSet[jjnewStateCnt++] = 23;
                  break;
               // Every code from 64 to 127 continues kind 5 with no mask test, so only characters
               // below 64 outside its mask can end it.
               case 1:
                  if (kind > 5)
                     kind = 5;
                  jjAddStates(19, 21);
                  break;
               case 6:
                  if ((0xc7fffffeafffffffL & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               case 8:
                  if (curChar == 92)
                     jjAddStates(83, 85);
                  break;
               case 9:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 10;
                  break;
               case 10:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 11;
                  break;
               case 11:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 12;
                  break;
               case 12:
               case 21:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(13);
                  break;
               case 13:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               case 14:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 15;
                  break;
               case 15:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 16;
                  break;
               case 16:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 17;
                  break;
               case 17:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 18;
                  break;
               case 18:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 19;
                  break;
               case 19:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 20;
                  break;
               case 20:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 21;
                  break;
               case 22:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(16, 18);
                  break;
               case 24:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddStates(30, 32);
                  break;
               case 25:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(30, 32);
                  break;
               case 26:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               case 27:
                  if (curChar == 92)
                     jjAddStates(86, 89);
                  break;
               case 28:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 29;
                  break;
               case 29:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 30;
                  break;
               case 30:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 31;
                  break;
               case 31:
               case 40:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(32);
                  break;
               case 32:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(30, 32);
                  break;
               case 33:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 34;
                  break;
               case 34:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 35;
                  break;
               case 35:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 36;
                  break;
               case 36:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 37;
                  break;
               case 37:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 38;
                  break;
               case 38:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 39;
                  break;
               case 39:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 40;
                  break;
               case 41:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 42;
                  break;
               case 42:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 43;
                  break;
               case 43:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 44;
                  break;
               case 44:
               case 53:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(45);
                  break;
               case 45:
                  if ((0x7e0000007eL & l) != 0L && kind > 17)
                     kind = 17;
                  break;
               case 46:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 47;
                  break;
               case 47:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 48;
                  break;
               case 48:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 49;
                  break;
               case 49:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 50;
                  break;
               case 50:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 51;
                  break;
               case 51:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 52;
                  break;
               case 52:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 53;
                  break;
               case 54:
                  if (curChar == 92)
                     jjAddStates(90, 91);
                  break;
               case 55:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 56;
                  break;
               case 56:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 57;
                  break;
               case 57:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 58;
                  break;
               case 58:
               case 67:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(59);
                  break;
               case 59:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddStates(30, 32);
                  break;
               case 60:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 61;
                  break;
               case 61:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 62;
                  break;
               case 62:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 63;
                  break;
               case 63:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 64;
                  break;
               case 64:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 65;
                  break;
               case 65:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 66;
                  break;
               case 66:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 67;
                  break;
               // Code 95 at the start leads to state 23, which then needs code 58; this is the
               // only way into kind 17.
               case 68:
                  if (curChar == 95)
                     jjstateSet[jjnewStateCnt++] = 23;
                  break;
               case 69:
                  if (curChar == 64)
                     jjCheckNAdd(70);
                  break;
               // After code 64, state 70 accepts a run of class characters as kind 18, and state
               // 71 then allows code 45 followed by more run characters in state 72, accepting
               // again after each.
               case 70:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(70, 71);
                  break;
               case 72:
                  if ((0x7fffffe07fffffeL & l) == 0L)
                     break;
                  if (kind > 18)
                     kind = 18;
                  jjCheckNAddTwoStates(71, 72);
                  break;
               // State 74 needs one character from mask 0x100000001000000L after the code 48, and
               // state 75 then accepts kind 19 on every further character of its class.
               case 74:
                  if ((0x100000001000000L & l) != 0L)
                     jjCheckNAdd(75);
                  break;
               case 75:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 19)
                     kind = 19;
                  jjCheckNAdd(75);
                  break;
               case 77:
                  if ((0xffffffffefffffffL & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 79:
                  if (curChar == 92)
                     jjAddStates(92, 94);
                  break;
               case 80:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 81:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 82;
                  break;
               case 82:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 83;
                  break;
               case 83:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 84;
                  break;
               case 84:
               case 93:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(85);
                  break;
               case 85:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(25, 27);
                  break;
               case 86:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 87;
                  break;
               case 87:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 88;
                  break;
               case 88:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 89;
                  break;
               case 89:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 90;
                  break;
               case 90:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 91;
                  break;
               case 91:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 92;
                  break;
               case 92:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 93;
                  break;
               case 95:
                  if ((0xffffffffefffffffL & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 97:
                  if (curChar == 92)
                     jjAddStates(95, 97);
                  break;
               case 98:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 99:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 100;
                  break;
               case 100:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 101;
                  break;
               case 101:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 102;
                  break;
               case 102:
               case 111:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(103);
                  break;
               case 103:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(22, 24);
                  break;
               case 104:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 105;
                  break;
               case 105:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 106;
                  break;
               case 106:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 107;
                  break;
               case 107:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 108;
                  break;
               case 108:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 109;
                  break;
               case 109:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 110;
                  break;
               case 110:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 111;
                  break;
               // Inside the kind 25 body every code from 64 to 127 is accepted without a mask
               // test; state 138 does the same for kind 26.
               case 114:
                  jjCheckNAddStates(33, 36);
                  break;
               case 117:
                  if (curChar == 92)
                     jjAddStates(98, 100);
                  break;
               case 118:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(33, 36);
                  break;
               case 119:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 120;
                  break;
               case 120:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 121;
                  break;
               case 121:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 122;
                  break;
               case 122:
               case 131:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(123);
                  break;
               case 123:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(33, 36);
                  break;
               case 124:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 125;
                  break;
               case 125:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 126;
                  break;
               case 126:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 127;
                  break;
               case 127:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 128;
                  break;
               case 128:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 129;
                  break;
               case 129:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 130;
                  break;
               case 130:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 131;
                  break;
               case 138:
                  jjCheckNAddStates(39, 42);
                  break;
               case 141:
                  if (curChar == 92)
                     jjAddStates(101, 103);
                  break;
               case 142:
                  if ((0x14404410000000L & l) != 0L)
                     jjCheckNAddStates(39, 42);
                  break;
               case 143:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 144;
                  break;
               case 144:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 145;
                  break;
               case 145:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 146;
                  break;
               case 146:
               case 155:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(147);
                  break;
               case 147:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(39, 42);
                  break;
               case 148:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 149;
                  break;
               case 149:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 150;
                  break;
               case 150:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 151;
                  break;
               case 151:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 152;
                  break;
               case 152:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 153;
                  break;
               case 153:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 154;
                  break;
               case 154:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 155;
                  break;
               case 160:
                  if (curChar == 91)
                     jjAddStates(45, 46);
                  break;
               // Kind 30 needs code 93 after state 161's run, so codes 91 and 93 with only allowed
               // characters between them form one token.
               case 162:
                  if (curChar == 93 && kind > 30)
                     kind = 30;
                  break;
               case 163:
                  if ((0x7fffffe07fffffeL & l) != 0L)
                     jjCheckNAddStates(71, 78);
                  break;
               case 164:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(47, 49);
                  break;
               case 165:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(166);
                  break;
               case 167:
                  if (curChar == 92)
                     jjAddStates(104, 107);
                  break;
               case 168:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 169;
                  break;
               case 169:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 170;
                  break;
               case 170:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 171;
                  break;
               case 171:
               case 180:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(172);
                  break;
               case 172:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(47, 49);
                  break;
               case 173:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 174;
                  break;
               case 174:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 175;
                  break;
               case 175:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 176;
                  break;
               case 176:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 177;
                  break;
               case 177:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 178;
                  break;
               case 178:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 179;
                  break;
               case 179:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 180;
                  break;
               case 181:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 182;
                  break;
               case 182:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 183;
                  break;
               case 183:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 184;
                  break;
               case 184:
               case 193:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(185);
                  break;
               case 185:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(166);
                  break;
               case 186:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 187;
                  break;
               case 187:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 188;
                  break;
               case 188:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 189;
                  break;
               case 189:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 190;
                  break;
               case 190:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 191;
                  break;
               case 191:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 192;
                  break;
               case 192:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 193;
                  break;
               case 194:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(50, 52);
                  break;
               case 195:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAdd(196);
                  break;
               case 197:
                  if ((0x7fffffe87fffffeL & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 198:
                  if ((0x7fffffe87fffffeL & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               case 199:
                  if ((0x7fffffe87fffffeL & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               case 200:
                  if (curChar == 92)
                     jjAddStates(108, 113);
                  break;
               case 201:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 202;
                  break;
               case 202:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 203;
                  break;
               case 203:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 204;
                  break;
               case 204:
               case 207:
               case 217:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(205);
                  break;
               case 205:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               case 208:
               case 222:
               case 230:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(209);
                  break;
               case 209:
                  if ((0x7e0000007eL & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               case 210:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 211;
                  break;
               case 211:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 212;
                  break;
               case 212:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 213;
                  break;
               case 213:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 214;
                  break;
               case 214:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 215;
                  break;
               case 215:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 216;
                  break;
               case 216:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 217;
                  break;
               // State 218 uses mask 0x4000000080000001L in this range; state 231 and 236 test the
               // same set, so the characters allowed after an escape are identical whether they
               // continue or end kind 16.
               case 218:
                  if ((0x4000000080000001L & l) != 0L)
                     jjCheckNAddStates(53, 56);
                  break;
               case 219:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 220;
                  break;
               case 220:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 221;
                  break;
               case 221:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 222;
                  break;
               case 223:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 224;
                  break;
               case 224:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 225;
                  break;
               case 225:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 226;
                  break;
               case 226:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 227;
                  break;
               case 227:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 228;
                  break;
               case 228:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 229;
                  break;
               case 229:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 230;
                  break;
               case 231:
                  if ((0x4000000080000001L & l) != 0L && kind > 16)
                     kind = 16;
                  break;
               case 233:
               case 240:
               case 248:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(234);
                  break;
               case 234:
                  if ((0x7e0000007eL & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 235:
                  if (curChar == 92)
                     jjAddStates(114, 116);
                  break;
               case 236:
                  if ((0x4000000080000001L & l) == 0L)
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 237:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 238;
                  break;
               case 238:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 239;
                  break;
               case 239:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 240;
                  break;
               case 241:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 242;
                  break;
               case 242:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 243;
                  break;
               case 243:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 244;
                  break;
               case 244:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 245;
                  break;
               case 245:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 246;
                  break;
               case 246:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 247;
                  break;
               case 247:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 248;
                  break;
               case 249:
                  if (curChar == 92)
                     jjAddStates(117, 120);
                  break;
               case 250:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 251;
                  break;
               case 251:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 252;
                  break;
               case 252:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 253;
                  break;
               case 253:
               case 262:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(254);
                  break;
               case 254:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(50, 52);
                  break;
               case 255:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 256;
                  break;
               case 256:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 257;
                  break;
               case 257:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 258;
                  break;
               case 258:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 259;
                  break;
               case 259:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 260;
                  break;
               case 260:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 261;
                  break;
               case 261:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 262;
                  break;
               case 263:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 264;
                  break;
               case 264:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 265;
                  break;
               case 265:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 266;
                  break;
               case 266:
               case 275:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(267);
                  break;
               case 267:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(196);
                  break;
               case 268:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 269;
                  break;
               case 269:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 270;
                  break;
               case 270:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 271;
                  break;
               case 271:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 272;
                  break;
               case 272:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 273;
                  break;
               case 273:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 274;
                  break;
               case 274:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 275;
                  break;
               case 276:
                  if (curChar == 92)
                     jjAddStates(79, 82);
                  break;
               case 277:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 278;
                  break;
               case 278:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 279;
                  break;
               case 279:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 280;
                  break;
               case 280:
               case 289:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(281);
                  break;
               case 281:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(59, 62);
                  break;
               case 282:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 283;
                  break;
               case 283:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 284;
                  break;
               case 284:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 285;
                  break;
               case 285:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 286;
                  break;
               case 286:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 287;
                  break;
               case 287:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 288;
                  break;
               case 288:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 289;
                  break;
               case 290:
                  if (curChar == 117)
                     jjstateSet[jjnewStateCnt++] = 291;
                  break;
               case 291:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 292;
                  break;
               case 292:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 293;
                  break;
               case 293:
               case 302:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAdd(294);
                  break;
               case 294:
                  if ((0x7e0000007eL & l) != 0L)
                     jjCheckNAddStates(63, 66);
                  break;
               case 295:
                  if (curChar == 85)
                     jjstateSet[jjnewStateCnt++] = 296;
                  break;
               case 296:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 297;
                  break;
               case 297:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 298;
                  break;
               case 298:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 299;
                  break;
               case 299:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 300;
                  break;
               case 300:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 301;
                  break;
               case 301:
                  if ((0x7e0000007eL & l) != 0L)
                     jjstateSet[jjnewStateCnt++] = 302;
                  break;
               // States 311, 318 and 322 take one character from mask 0x2000000020L and push the
               // optional-character and run states for kind 21 through jjAddStates.
               case 311:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(121, 122);
                  break;
               case 318:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(123, 124);
                  break;
               case 322:
                  if ((0x2000000020L & l) != 0L)
                     jjAddStates(125, 126);
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      else
      {
         // Above 127, hiByte is the high byte; i1 and l1 pick its word and bit in a 256-bit table,
         // and i2 and l2 do the same for the low byte. Code 0x3042, for example, gives hiByte 48,
         // i1 0, l1 bit 48, i2 1 and l2 bit 2.
         int hiByte = (int)(curChar >> 8);
         int i1 = hiByte >> 6;
         long l1 = 1L << (hiByte & 077);
         int i2 = (curChar & 0xff) >> 6;
         long l2 = 1L << (curChar & 077);
         do
         {
            // Only states whose patterns admit characters above 127 have cases here; every other
            // state drops out of the set on such a character.
            switch(jjstateSet[--i])
            {
               // Above 127 the start state can only begin the name runs, adding the same states
               // 164 to 249 through jjCanMove_1 that the class mask adds for codes 64 to 127.
               case 0:
                  if (jjCanMove_1(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(71, 78);
                  break;
               case 1:
                  if (!jjCanMove_0(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 5)
                     kind = 5;
                  jjAddStates(19, 21);
                  break;
               case 6:
                  // States 6, 77, 95, 114 and 138 use jjAddStates here instead of
                  // jjCheckNAddStates, so their follow states are pushed without the round check.
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(16, 18);
                  break;
               case 24:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 17)
                     kind = 17;
                  jjCheckNAddStates(30, 32);
                  break;
               case 25:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(30, 32);
                  break;
               case 26:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2) && kind > 17)
                     kind = 17;
                  break;
               case 77:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(25, 27);
                  break;
               case 95:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(22, 24);
                  break;
               case 114:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(33, 36);
                  break;
               case 138:
                  if (jjCanMove_0(hiByte, i1, i2, l1, l2))
                     jjAddStates(39, 42);
                  break;
               case 164:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(47, 49);
                  break;
               case 165:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(166);
                  break;
               case 194:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(50, 52);
                  break;
               case 195:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAdd(196);
                  break;
               case 197:
                  if (!jjCanMove_1(hiByte, i1, i2, l1, l2))
                     break;
                  if (kind > 16)
                     kind = 16;
                  jjCheckNAddStates(53, 56);
                  break;
               case 198:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2))
                     jjCheckNAddStates(53, 56);
                  break;
               case 199:
                  if (jjCanMove_2(hiByte, i1, i2, l1, l2) && kind > 16)
                     kind = 16;
                  break;
               default : break;
            }
         } while(i != startsAt);
      }
      // A state that accepted on this character records its kind with index curPos, so later
      // characters can only replace it with a longer match; kind is then reset for the next
      // character.
      if (kind != 0x7fffffff)
      {
         jjmatchedKind = kind;
         jjmatchedPos = curPos;
         kind = 0x7fffffff;
      }
      // i and startsAt switch to the half just written, i to its end and startsAt to its start (0
      // or 327), while jjnewStateCnt moves to the other half. The scan stops when no state was
      // added this round, which shows as i equal to startsAt.
      ++curPos;
      if ((i = jjnewStateCnt) == (startsAt = 327 - (jjnewStateCnt = startsAt)))
         break;
      // End of input stops the scan like an empty state set; the best match recorded so far
      // stands.
      try { curChar = input_stream.readChar(); }
      catch(java.io.IOException e) { break; }
   }
   // An automaton match longer than the literal one is taken as is; curPos characters have been
   // read, and getNextToken backs up those beyond jjmatchedPos, so a match at index 2 after
   // reading 5 backs up 2.
   if (jjmatchedPos > strPos)
      return curPos;

   // Otherwise the literal steps may have read further than the automaton did, so toRet is the
   // larger count and the return value matches how far the stream has moved.
   int toRet = Math.max(curPos, seenUpto);

   // If the automaton stopped before seenUpto, the characters it did not reread are read again so
   // the stream ends toRet characters past the token start; seenUpto 4 with curPos 2 rereads 2.
   if (curPos < toRet)
      for (i = toRet - Math.min(curPos, seenUpto); i-- > 0; )
         try { curChar = input_stream.readChar(); }
         catch(java.io.IOException e) { throw new Error("Internal Error : Please send a bug report."); }

   // A longer literal match wins outright; on equal length the smaller kind wins, so a literal
   // kind 9 ending at index 4 beats any larger automaton kind also ending there.
   if (jjmatchedPos < strPos)
   {
      jjmatchedKind = strKind;
      jjmatchedPos = strPos;
   }
   else if (jjmatchedPos == strPos && jjmatchedKind > strKind)
      jjmatchedKind = strKind;

   return toRet;
}
/**
 * Flattened lists of follow states: jjAddStates and jjCheckNAddStates take an inclusive index
 * range into this array, so (16, 18) pushes states 6, 7 and 8 and (0, 6) pushes 305, 306, 307,
 * 315, 316, 321 and 322. Changing one entry changes every range that covers it.
 */
static final int[] jjnextStates = {
   305, 306, 307, 315, 316, 321, 322, 305, 73, 306, 307, 309, 314, 197, 232, 235, 
   6, 7, 8, 1, 2, 4, 95, 96, 97, 77, 78, 79, 24, 54, 25, 26, 27, 113, 114, 115, 117, 116, 133, 137, 
   138, 139, 141, 140, 157, 161, 162, 164, 165, 167, 194, 195, 249, 198, 199, 200, 206, 207, 208, 164, 
   165, 166, 167, 194, 195, 196, 249, 315, 316, 321, 322, 164, 165, 166, 194, 195, 196, 249, 167, 277, 
   282, 290, 295, 9, 14, 22, 28, 33, 41, 46, 55, 60, 80, 81, 86, 98, 99, 104, 118, 119, 124, 142, 
   143, 148, 168, 173, 181, 186, 201, 210, 218, 219, 223, 231, 236, 237, 241, 250, 255, 263, 268, 
   312, 313, 319, 320, 323, 324, 
};
/**
 * Class test above 127 for states 1, 6, 77, 95, 114 and 138. High byte 0 is looked up by its low
 * byte in jjbitVec2, where only words 2 and 3 can be reached because the code is at least 128; any
 * other high byte is decided for its whole 256-character block by bit hiByte of jjbitVec0.
 */
private static final boolean jjCanMove_0(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec2[i2] & l2) != 0L);
      default : 
         if ((jjbitVec0[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Class test above 127 for the first character of the runs begun by states 0, 24 and 197. High
 * bytes 0, 3, 32, 33, 47, 48, 253 and 255 have their own low-byte tables, and any other high byte
 * is accepted or rejected as a block through jjbitVec3.
 */
private static final boolean jjCanMove_1(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec4[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec5[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec6[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec0[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec10[i2] & l2) != 0L);
      default : 
         if ((jjbitVec3[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Class test above 127 for the continuing states 25, 26, 164, 165, 194, 195, 198 and 199. It has
 * the same high-byte cases as jjCanMove_1 but reads jjbitVec11, 12 and 13 in place of jjbitVec4, 5
 * and 6 for high bytes 0, 3 and 32, so later characters of a run are checked against different
 * tables than the first.
 */
private static final boolean jjCanMove_2(int hiByte, int i1, int i2, long l1, long l2)
{
   switch(hiByte)
   {
      case 0:
         return ((jjbitVec11[i2] & l2) != 0L);
      case 3:
         return ((jjbitVec12[i2] & l2) != 0L);
      case 32:
         return ((jjbitVec13[i2] & l2) != 0L);
      case 33:
         return ((jjbitVec7[i2] & l2) != 0L);
      case 47:
         return ((jjbitVec8[i2] & l2) != 0L);
      case 48:
         return ((jjbitVec0[i2] & l2) != 0L);
      case 253:
         return ((jjbitVec9[i2] & l2) != 0L);
      case 255:
         return ((jjbitVec10[i2] & l2) != 0L);
      default : 
         if ((jjbitVec3[i1] & l1) != 0L)
            return true;
         return false;
   }
}
/**
 * Indexed by kind: a non-null entry is the fixed image jjFillToken uses instead of the input text,
 * and kind 0 has the empty image used at end of input. Kinds 6 to 9 are null even though the
 * literal steps match them, so their images keep the characters actually read, which differs
 * between inputs because those kinds accept two codes at several positions.
 */
public static final String[] jjstrLiteralImages = {
"", null, null, null, null, null, null, null, null, null, "\141", "\102\101\123\105", 
"\u0050\122\105\106\111\130", "\107\122\101\120\110", null, null, null, null, null, null, null, null, null, null, 
null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "\56", 
"\173", "\175", "\73", "\54", "\133", "\135", "\50", "\51", "\136\136", };
/**
 * Only one lexical state exists, which is why SwitchTo accepts nothing but 0.
 */
public static final String[] lexStateNames = {
   "DEFAULT", 
};
/**
 * Bit k set means kind k is returned to the parser; 0x3ff0047bfffc1L covers kinds 0, 6 to 21, 23
 * to 26, 30 and 40 to 49.
 */
static final long[] jjtoToken = {
   0x3ff0047bfffc1L, 
};
/**
 * 0x3eL is bits 1 to 5. getNextToken does not read this table: a kind in neither jjtoToken nor
 * jjtoSpecial is dropped by falling through to the next scan.
 */
static final long[] jjtoSkip = {
   0x3eL, 
};
/**
 * 0x20L is bit 5 alone, so kind 5 is the only kind kept as a special token and attached to the
 * next returned token.
 */
static final long[] jjtoSpecial = {
   0x20L, 
};
/**
 * Source of characters; BeginToken marks each token start, and backup moves the read position back
 * for the rescans and trims described above.
 */
protected SimpleCharStream input_stream;
/**
 * Per-state round tags read by jjCheckNAdd; the size 327 equals the state count used throughout
 * jjMoveNfa_0.
 */
private final int[] jjrounds = new int[327];
/**
 * Two halves of 327 entries each, swapped after every character in jjMoveNfa_0.
 */
private final int[] jjstateSet = new int[2 * 327];
protected char curChar;
/**
 * The round tags are not initialised here, so every tag and jjround start at 0; the first
 * ++jjround gives 1, which differs from every tag.
 */
public TtlParserTokenManager(SimpleCharStream stream){
   input_stream = stream;
}
public TtlParserTokenManager(SimpleCharStream stream, int lexState){
   this(stream);
   SwitchTo(lexState);
}
/**
 * Resets scanning state for a new stream, including all round tags, so no state tagged while
 * reading the old stream is skipped as a duplicate.
 */
public void ReInit(SimpleCharStream stream)
{
   jjnewStateCnt = 0;
   jjmatchedPos = 0;
   curLexState = defaultLexState;
   input_stream = stream;
   ReInitRounds();
}
/**
 * Every tag becomes 0x80000000 and the counter 0x80000001, so no tag equals the counter, and the
 * next increment moves it further away from the tags.
 */
private void ReInitRounds()
{
   int i;
   jjround = 0x80000001;
   for (i = 327; i-- > 0;)
      jjrounds[i] = 0x80000000;
}
public void ReInit(SimpleCharStream stream, int lexState)
{
   ReInit(stream);
   SwitchTo(lexState);
}
/**
 * Only 0 is a valid state, matching lexStateNames; any other value throws TokenMgrError with
 * INVALID_LEXICAL_STATE and leaves curLexState unchanged.
 */
public void SwitchTo(int lexState)
{
   if (lexState >= 1 || lexState < 0)
      throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", TokenMgrError.INVALID_LEXICAL_STATE);
   else
      curLexState = lexState;
}

/**
 * Builds a Token for jjmatchedKind from the stream's current token span: the image comes from
 * jjstrLiteralImages when that kind has one, otherwise from GetImage, and the line and column
 * bounds come from the stream. It is called only after getNextToken has backed the stream up to
 * the end of the match.
 */
protected Token jjFillToken()
{
   final Token t;
   final String curTokenImage;
   final int beginLine;
   final int endLine;
   final int beginColumn;
   final int endColumn;
   String im = jjstrLiteralImages[jjmatchedKind];
   curTokenImage = (im == null) ? input_stream.GetImage() : im;
   beginLine = input_stream.getBeginLine();
   beginColumn = input_stream.getBeginColumn();
   endLine = input_stream.getEndLine();
   endColumn = input_stream.getEndColumn();
   t = Token.newToken(jjmatchedKind, curTokenImage);

   t.beginLine = beginLine;
   t.endLine = endLine;
   t.beginColumn = beginColumn;
   t.endColumn = endColumn;

   return t;
}

int curLexState = 0;
int defaultLexState = 0;
int jjnewStateCnt;
int jjround;
/**
 * jjmatchedKind and jjmatchedPos hold the best kind found so far and the index of its last
 * character counted from the token start; the literal steps and jjMoveNfa_0 write them and
 * getNextToken reads them.
 */
int jjmatchedPos;
int jjmatchedKind;

/**
 * Returns the next token the parser sees, looping past dropped and special kinds. Each pass starts
 * a token at the stream's current position, runs the literal and automaton scan, backs the stream
 * up to just after the match, and then returns the token, chains it as special, or drops it. When
 * no pattern matches any prefix it throws TokenMgrError with the position and the text read.
 */
public Token getNextToken() 
{
  Token specialToken = null;
  Token matchedToken;
  int curPos = 0;

  EOFLoop :
  for (;;)
  {   
   try   
   {     
      // BeginToken throwing IOException means no input remains, which yields a kind 0 token;
      // special tokens gathered before it still attach to it through specialToken.
      curChar = input_stream.BeginToken();
   }     
   catch(java.io.IOException e)
   {        
      jjmatchedKind = 0;
      matchedToken = jjFillToken();
      matchedToken.specialToken = specialToken;
      CommonTokenAction(matchedToken);
      return matchedToken;
   }
   // 0x7fffffff marks that nothing has matched yet, so any recorded match lowers it and the test
   // after the scan can tell success from failure.
   jjmatchedKind = 0x7fffffff;
   jjmatchedPos = 0;
   curPos = jjMoveStringLiteralDfa0_0();
   if (jjmatchedKind != 0x7fffffff)
   {
      // The scan may read past the match; jjmatchedPos 2 with curPos 5 backs up 2 so the stream
      // ends after the third character, the last one of the token.
      if (jjmatchedPos + 1 < curPos)
         input_stream.backup(curPos - jjmatchedPos - 1);
      // kind >> 6 picks the long and kind & 077 the bit; for kind 49 that is word 0 and bit 49,
      // which is set in jjtoToken.
      if ((jjtoToken[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         matchedToken = jjFillToken();
         matchedToken.specialToken = specialToken;
          CommonTokenAction(matchedToken);
         return matchedToken;
      }
      else if ((jjtoSpecial[jjmatchedKind >> 6] & (1L << (jjmatchedKind & 077))) != 0L)
      {
         // Special tokens form a forward chain through next and a backward chain through
         // specialToken; the local specialToken always names the latest one, and the returned
         // token's specialToken points to it.
         matchedToken = jjFillToken();
         if (specialToken == null)
            specialToken = matchedToken;
         else
         {
            matchedToken.specialToken = specialToken;
            specialToken = (specialToken.next = matchedToken);
         }
      }
      // Kinds 1 to 4 arrive here without a token being built, so they leave nothing behind and
      // scanning resumes after them.
      continue EOFLoop;
   }
   // No pattern matched: the error position starts at the stream's end line and column, and the
   // probe below reads one character to tell end of input from an unmatched character.
   int error_line = input_stream.getEndLine();
   int error_column = input_stream.getEndColumn();
   String error_after = null;
   boolean EOFSeen = false;
   // Reading one character and backing up one tests for end of input without moving the stream.
   try { input_stream.readChar(); input_stream.backup(1); }
   catch (java.io.IOException e1) {
      EOFSeen = true;
      // With at most one character read there is no earlier text to report, so error_after is
      // empty; at end of input the column moves past the last character, or to column 0 of the
      // next line when that character was 10 or 13.
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
      if (curChar == '\n' || curChar == '\r') {
         error_line++;
         error_column = 0;
      }
      else
         error_column++;
   }
   // When input remains, the stream backs up one more character before the image is taken; at end
   // of input this step is skipped.
   if (!EOFSeen) {
      input_stream.backup(1);
      error_after = curPos <= 1 ? "" : input_stream.GetImage();
   }
   throw new TokenMgrError(EOFSeen, curLexState, error_line, error_column, error_after, curChar, TokenMgrError.LEXICAL_ERROR);
  }
}

/**
 * Pushes a state at most once per round by comparing its tag with jjround; without the check a
 * state reached along two paths would be processed twice for one character.
 */
private void jjCheckNAdd(int state)
{
   if (jjrounds[state] != jjround)
   {
      jjstateSet[jjnewStateCnt++] = state;
      jjrounds[state] = jjround;
   }
}
/**
 * Pushes jjnextStates[start..end] inclusive without the round check, so a state may enter the set
 * more than once; the do-while always pushes at least jjnextStates[start].
 */
private void jjAddStates(int start, int end)
{
   do {
      jjstateSet[jjnewStateCnt++] = jjnextStates[start];
   } while (start++ != end);
}
private void jjCheckNAddTwoStates(int state1, int state2)
{
   jjCheckNAdd(state1);
   jjCheckNAdd(state2);
}

/**
 * Same inclusive range as jjAddStates, but each state goes through jjCheckNAdd; (19, 21) adds
 * states 1, 2 and 4 unless they are already present this round.
 */
private void jjCheckNAddStates(int start, int end)
{
   do {
      jjCheckNAdd(jjnextStates[start]);
   } while (start++ != end);
}

}
