/*
 * Wraps a cursor and, as rows are visited, records the position where the section column's value
 * changes, in two parallel lists of section names and start positions. moveToFirst clears the
 * lists. moveToNext records sections, and a forward moveToPosition is built from moveToNext.
 * Backward moves go straight to the wrapped cursor and record nothing. getSectionInfo maps a
 * position to its section by searching those lists. Only rows already reached have sections, so a
 * position past the furthest visited row is counted in the last recorded section.
 */
package com.beltelor.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.beltelor.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * CursorWrapper that splits the rows of a cursor into sections, based on the
 * value of a section column. Sections are recorded while moving forward through
 * the cursor, so a forward moveToPosition() steps through every row in between.
 *
 * This cursor also offers support for fetching section names (using the section column).
 */
public class SectionedCursor extends CursorWrapper
{
    /**
     * Furthest position whose section was checked; rows before it are skipped, so revisiting them
     * after a backward move cannot add sections twice.
     */
    private int lastPosition = -1;
    private List<String> sectionNames = new ArrayList<String>();
    /**
     * Entry i is the first position of section i; entries only grow with position, so the list
     * stays ascending.
     */
    private List<Integer> sectionIndices = new ArrayList<Integer>();
    private String lastSection;
    private int sectionIndex;
    private String sectionColumnName;

    public SectionedCursor(Cursor cursor, int sectionIndex)
    {
        super(cursor);
        this.sectionIndex = sectionIndex;
    }

    public SectionedCursor(Cursor cursor, String sectionColumnName)
    {
        super(cursor);
        this.sectionColumnName = sectionColumnName;
        // Minus one marks the column as unresolved; updateSections looks it up by name on the
        // first row it checks.
        this.sectionIndex = -1;
    }

    public boolean moveToFirst()
    {
        if (super.moveToFirst())
        {
            // Only moveToFirst resets the lists; a backward moveToPosition(0) keeps what was
            // recorded.
            sectionNames.clear();
            sectionIndices.clear();
            lastPosition = -1;
            lastSection = null;
            updateSections();
            return true;
        }
        return false;
    }

    public boolean moveToNext()
    {
        if (super.moveToNext())
        {
            updateSections();
            return true;
        }
        return false;
    }

    public boolean moveToLast()
    {
        return moveToPosition(getCount() - 1);
    }

    public boolean moveToPosition(int position)
    {
        // Moves to the same or an earlier row skip updateSections, since those rows were already
        // checked.
        if (position <= getPosition())
        {
            return super.moveToPosition(position);
        }
        // Example: from position 2, moveToPosition(5) calls moveToNext three times, checking rows
        // 3, 4 and 5; hitting the end returns false at the last row reached.
        while (getPosition() < position)
        {
            if (!moveToNext())
            {
                return false;
            }
        }
        return true;
    }

    public boolean moveToPrevious()
    {
        return move(-1);
    }

    public boolean move(int offset)
    {
        // From position 0, move(-1) asks for position -1, which goes to the wrapped cursor as
        // before-first.
        return moveToPosition(getPosition() + offset);
    }

    private void updateSections()
    {
        if (getPosition() < this.lastPosition)
        {
            return;
        }
        lastPosition = getPosition();
        if (sectionIndex < 0)
        {
            sectionIndex = getColumnIndex(sectionColumnName);
        }
        String section = getString(sectionIndex);
        // Null values start no section, so such rows fall into the previous one; for values A, A,
        // B, null, B the sections are A at 0 and B at 2.
        if (section != null && !section.equals(lastSection))
        {
            int position = getPosition();
            sectionNames.add(section);
            sectionIndices.add(position);
            lastSection = section;
            LogUtils.d("Added section " + section + " at position " + position);
        }
    }

    public SectionInfo getSectionInfo(int position)
    {
        // Searches from the last start backwards; with starts [0, 4, 9], position 6 gives group 1
        // and index 2 within it. Returns null when no start is at or before the position, as
        // before any row is visited.
        for (int i = sectionIndices.size() - 1; i >= 0; i--)
        {
            if (position >= sectionIndices.get(i))
            {
                SectionInfo info = new SectionInfo();
                info.name = sectionNames.get(i);
                info.groupIndex = i;
                info.indexInGroup = position - sectionIndices.get(i);
                return info;
            }
        }
        return null;
    }

    /**
     * Result of getSectionInfo: the section's name, its order among sections, and the row's offset
     * from the section's first row.
     */
    public class SectionInfo
    {
        public String name;
        public int groupIndex;
        public int indexInGroup;

        @Override
        public String toString()
        {
            return "[Section " + name + ":" + groupIndex + ":" + indexInGroup + "]";
        }
    }

}
