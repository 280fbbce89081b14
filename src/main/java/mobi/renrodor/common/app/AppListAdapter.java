/*
 * Base list adapter for AppInfo rows with label filtering, six sort modes and per-item selection;
 * subclasses supply the row views. It keeps two lists: items, the caller's list, which it changes
 * in place and shows, and allItems, a private copy of the full set. filter rebuilds items from
 * allItems, then re-sorts. Adding and removing update both lists, and every change ends with
 * notifyDataSetChanged.
 */
package mobi.renrodor.common.app;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AppListAdapter extends BaseAdapter
{
	/**
	 * -1 means unsorted; sort does nothing until setSortMode picks a mode.
	 */
	private int sortMode = -1;
	/**
	 * Last filter text, reapplied by addItem so a new item shows only if it matches.
	 */
	private String filter = "";
	protected List<AppInfo> items = null;
	List<AppInfo> allItems = null;

	public AppListAdapter(Context ctx, List<AppInfo> items)
	{
		this.items = items;
		allItems = new ArrayList<AppInfo>();
		allItems.addAll(items);
	}

	// Sort modes: 0/1 by name, 2/3 by size, 4/5 by last modified; odd modes reverse the order
	private boolean isOutOfOrder(AppInfo item1, AppInfo item2)
	{
		boolean testResult = false;
		// Any mode other than 0 to 5 leaves every pair in order, so sort changes nothing.
		switch (this.sortMode)
		{
		case 0:
		case 1:
			testResult = item1.getLabel().compareToIgnoreCase(item2.getLabel()) > 0;
			if (sortMode == 1)
			{
				testResult = !testResult;
			}
			break;
		case 2:
		case 3:
			// Example in mode 2: sizes 10 then 5 test true and are swapped, giving ascending size;
			// in mode 3 the same pair tests false. In odd modes equal keys also test true.
			testResult = item1.getSize() > item2.getSize();
			if (sortMode == 3)
			{
				testResult = !testResult;
			}
			break;
		case 4:
		case 5:
			testResult = item1.getLastModified() > item2.getLastModified();
			if (sortMode == 5)
			{
				testResult = !testResult;
			}
			break;
		}
		return testResult;
	}

	protected void swap(List items, int i, int j)
	{
		Object o = items.get(i);
		items.set(i, items.get(j));
		items.set(j, o);
	}

	private void sort()
	{
		if (items == null) return;
		if (sortMode > -1)
		{
			// Bubble sort. Each outer pass walks adjacent pairs from the end down to i, carrying
			// the first item by the current order down to position i.
			for (int i = 0; i < items.size() - 1; i++)
			{
				for (int j = items.size() - 2; j >= i; j--)
				{
					if (isOutOfOrder(items.get(j), items.get(j + 1)))
					{
						swap(items, j, j + 1);
					}
				}
			}
		}
	}

	public void filter(String name)
	{
		if(items == null) return;
		// Rebuilt from allItems each time, so widening the filter again brings hidden items back.
		items.clear();
		items.addAll(allItems);
		for (int i = items.size() - 1; i >= 0; i--)
		{
			// Case-insensitive substring match on the label; an empty name keeps everything.
			// Walking backwards keeps indexes valid while removing.
			if (!items.get(i).getLabel().toLowerCase().contains(name.toLowerCase()))
			{
				items.remove(i);
			}
		}
		sort();
		notifyDataSetChanged();
		filter = name;
	}

	public void removeItem(AppInfo item)
	{
		if(items == null) return;
		// Only the first equal item is removed from each list.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).equals(item))
			{
				items.remove(i);
				break;
			}
		}
		for (int i = 0; i < allItems.size(); i++)
		{
			if (allItems.get(i).equals(item))
			{
				allItems.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void toggleItem(int position)
	{
		AppInfo item = (AppInfo) getItem(position);
		if (item == null)
		{
			return;
		}
		item.toggleSelected();
		notifyDataSetChanged();
	}

	public boolean allSelected()
	{
		// An empty adapter counts as all selected.
		int count = this.getCount();
		for (int i = 0; i < count; i++)
		{
			if (!((AppInfo) this.getItem(i)).isSelected()) return false;
		}
		return true;
	}

	public boolean hasSelectedProtected()
	{
		int count = this.getCount();
		for (int i = 0; i < count; i++)
		{
			AppInfo item = (AppInfo) this.getItem(i);
			if (item.warnsOnSelect() && item.isSelected())
			{
				return true;
			}
		}
		return false;
	}

	public boolean anySelected()
	{
		int count = this.getCount();
		for (int i = 0; i < count; i++)
		{
			if (((AppInfo) this.getItem(i)).isSelected()) return true;
		}
		return false;
	}

	// Returns 0 when everything was cleared, 1 when some items were selected, 2 when all are selected
	public int toggleAll()
	{
		boolean anySelected = anySelected();
		boolean allSelected = allSelected();
		int count = this.getCount();
		int selectionState = -1;
		for (int i = 0; i < count; i++)
		{
			AppInfo item = (AppInfo) this.getItem(i);
			if (allSelected)
			{
				item.setSelected(false);
				selectionState = 0;
			}
			else if (anySelected)
			{
				item.setSelected(true);
				selectionState = 2;
			}
			else
			{
				// With nothing selected, pinned and protected items are left out; if that skips
				// every item, the block below selects everything anyway.
				if (!item.isPinned() && !item.isProtected())
				{
					item.setSelected(true);
					selectionState = 1;
				}
			}
		}
		// Example: three unselected items, one pinned: two get selected, allSelected is then
		// false, and 1 is returned.
		if (selectionState == 1)
		{
			if (allSelected()) selectionState = 2;
		}
		else if (selectionState == -1)
		{
			// Reached when no item was selectable or the list is empty; an empty list returns 2.
			int size = getCount();
			for (int i = 0; i < size; i++)
			{
				AppInfo ai = (AppInfo) getItem(i);
				ai.setSelected(true);
			}
			selectionState = 2;
		}
		notifyDataSetChanged();
		return selectionState;
	}

	@Override
	public int getCount()
	{
		if (items == null)
		{
			return 0;
		}
		return items.size();
	}

	public int countSelected()
	{
		int count = this.getCount();
		int result = 0;
		for (int i = 0; i < count; i++)
		{
			if (((AppInfo) this.getItem(i)).isSelected()) result++;
		}
		return result;
	}

	public int getSortMode()
	{
		return this.sortMode;
	}

	@Override
	public Object getItem(int pos)
	{
		// Positions past the end give null, which toggleItem checks for.
		if (items == null || pos >= items.size())
		{
			return null;
		}
		return items.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return pos;
	}

	public void removeByPackage(String pkg)
	{
		if(items == null) return;
		for (int i = 0; i < items.size(); i++)
		{
			// Stops at the first match in each list, so only one entry per package is removed.
			if (items.get(i).getPackageName().equals(pkg))
			{
				items.remove(i);
				break;
			}
		}
		for (int i = 0; i < allItems.size(); i++)
		{
			if (allItems.get(i).getPackageName().equals(pkg))
			{
				allItems.remove(i);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void addItem(AppInfo item)
	{
		if(items == null) return;
		// Added to allItems only; filter(filter) copies it into items if it matches the current
		// filter, then re-sorts.
		allItems.add(item);
		filter(filter);
	}

	public void setSortMode(int sortMode)
	{
		// Setting the current mode again does not re-sort.
		if (this.sortMode == sortMode)
		{
			return;
		}
		this.sortMode = sortMode;
		sort();
		notifyDataSetChanged();
	}
}
