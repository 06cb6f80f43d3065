package com.jalledor.golfgamealpha.utility;

import java.util.ArrayList;
import java.util.List;

// very simple class that takes single block of text
// and splits it into lines of balanced length.

public class WordWrap {
    protected int minLineLen, maxLineLen;
    protected String origMsg;

    public WordWrap(final String msg, int setMin, int setMax) {
        origMsg = msg;
        minLineLen = setMin;
        maxLineLen = setMax;
    }

    public List<String> wrap() {
        List<String> lines = new ArrayList<String>();

        // first split by word breaks
        String[] words = origMsg.split(" ");
        if (words.length < 1)
            return lines;
        List<Line> currentLines = new ArrayList<Line>();
        Line line = new Line(words, 0, 0);
        currentLines.add(line);

        // Greedy pass: a line grows until it passes maxLineLen, then the overflowing word starts
        // the next line. A lone word longer than maxLineLen keeps a line of its own.
        for (int i = 1; i < words.length; i++) {
            line.curEndIdx = i;
            if (line.len() > maxLineLen) {
                line.curEndIdx = i - 1;
                line = new Line(words, i, i);
                currentLines.add(line);
            }
        }

        if (currentLines.size() == 1) { // short sentence
            lines.add(currentLines.get(0).get());
            return lines;
        }

        // Now optimize for maximal balance
        for (int runCount = 1; runCount <= 100; runCount++) {
            // At each step, perform the single word move between neighbouring lines
            // that reduces the longer line's length the most. Record the best
            // index to send/recv, then execute it after all candidates have been tested.

            int bestFromScore = 0, bestFromIdx = 0; // from
            // A positive bestFromIdx j moves the last word of line j-1 onto line j, and a negative
            // one moves the first word of line j back. A move is taken only if it shrinks the
            // longer line of its pair, so no line grows past that length. At most 100 moves are
            // made.
            for (int j = 1; j < currentLines.size(); j++) {
                int sendScore = currentLines.get(j - 1).sendBenefit(currentLines.get(j));
                if (sendScore > bestFromScore) {
                    bestFromScore = sendScore;
                    bestFromIdx = j;
                }
                int recvScore = currentLines.get(j - 1).recvBenefit(currentLines.get(j));
                if (recvScore > bestFromScore) {
                    bestFromScore = recvScore;
                    bestFromIdx = -j; // - indicates a right->left slide
                }
            }
            if (bestFromScore <= 0) // done
                break;
            else if (bestFromIdx > 0) { // left to right
                currentLines.get(bestFromIdx - 1).curEndIdx -= 1;
                currentLines.get(bestFromIdx).curStartIdx -= 1;
            } else { // right to left
                bestFromIdx = -bestFromIdx;
                currentLines.get(bestFromIdx - 1).curEndIdx += 1;
                currentLines.get(bestFromIdx).curStartIdx += 1;
            }
        }

        for (Line l : currentLines)
            lines.add(l.get());

        return lines;
    }

    // A Line is a contiguous index range into the shared word array
    protected static class Line {
        /**
         * Both indexes are inclusive. A Line always keeps at least one word, because single-word
         * lines never give one up.
         */
        public int curStartIdx, curEndIdx;
        private String[] refWords;

        public Line(String[] refWords, int setStartIdx, int setEndIdx) {
            this.refWords = refWords;
            curStartIdx = setStartIdx;
            curEndIdx = setEndIdx;
        }

        public String get() {
            String res = refWords[curStartIdx];
            for (int i = curStartIdx + 1; i <= curEndIdx; i++) {
                res += " " + refWords[i];
            }
            return res;
        }

        /**
         * Counts one space between words, matching what get() joins.
         */
        public int len() {
            int len = refWords[curStartIdx].length();
            for (int i = curStartIdx + 1; i <= curEndIdx; i++) {
                len += refWords[i].length() + 1; // accounting for space
            }
            return len;
        }

        // if only one word, we won't send it; just don't
        public int sendBenefit(Line toLine) {
            if (this.curStartIdx == this.curEndIdx)
                return -1;
            int wordSize = refWords[curEndIdx].length();

            // benefit is how much the longer of the two lines shrinks
            int currentMax = Math.max(len(), toLine.len());
            int newMax = Math.max(len() - wordSize - 1, // no longer has the word
                    toLine.len() + wordSize + 1);
            return currentMax - newMax;
        }

        public int recvBenefit(Line fromLine) {
            // essentially the same thing from a different perspective
            if (fromLine.curStartIdx == fromLine.curEndIdx)
                return -1;
            int wordSize = refWords[fromLine.curStartIdx].length();

            // benefit is how much the longer of the two lines shrinks
            int currentMax = Math.max(this.len(), fromLine.len());
            int newMax = Math.max(this.len() + wordSize + 1, // gained the word
                    fromLine.len() - wordSize - 1);
            return currentMax - newMax;
        }
    }
}
