/*
 * Groups work order ids under one SummaryCategory with a fixed display position. Ids are appended
 * through add without checking for duplicates, and getWoList hands out the live list, so changes
 * made through it alter the count. A category is highlighted only when it has ids and is Alerts or
 * Emergency.
 */
package com.mibetro.data;

import java.util.ArrayList;
import java.util.List;

public class Category
{
    private final SummaryCategory _summary;
    private final int _visibleIndex;
    private List<Integer> _woList = new ArrayList<>();

    public Category(SummaryCategory sc, int visibleIndex)
    {
        _summary = sc;
        _visibleIndex = visibleIndex;
    }

    public void add(int woId)
    {
        _woList.add(woId);
    }

    public SummaryCategory getSummaryCategory()
    {
        return _summary;
    }

    public int getVisibleIndex()
    {
        return _visibleIndex;
    }

    public int getWoCount()
    {
        return _woList.size();
    }

    public List<Integer> getWoList()
    {
        return _woList;
    }

    public boolean isAlertItem()
    {
        return _summary == SummaryCategory.Alerts;
    }

    public boolean isHighlighted()
    {
        return !_woList.isEmpty() && (isAlertItem() || SummaryCategory.Emergency == _summary);
    }
}
