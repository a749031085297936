package com.velmetia.obf.contentassist;

import java.util.LinkedList;
import java.util.List;

import com.velmetia.obf.text.FilterPattern;
import com.velmetia.obf.proposals.ElementProposal;

/**
 * Proposals ordered from oldest to most recently added or selected. Each entry appears once, and
 * the oldest entries are dropped first.
 */
public class ProposalHistory {

	private int maxHistorySize = 100;
	private int maxSuggestions = 10;
	
	private LinkedList<ElementProposal> entries = new LinkedList<ElementProposal>();

	/**
	 * Finds the matching list subset of proposals
	 *
	 * @param aMatchString the string to match
	 * @return the matching list
	 */
	public List<ElementProposal> findMatching(String aMatchString) {
		List<ElementProposal> matched =
			new LinkedList<ElementProposal>();
		for (ElementProposal next: entries) {
			String content = next.getContent();
			FilterPattern wcm = new FilterPattern("*" + aMatchString);
			if (wcm.matches(content, true)) {
				matched.add(next);
			}
		}		
		int max = maxSuggestions;
		int size = matched.size();
		if (size > max) {
			// Keeps the most recent matches. For example, 15 matches with a maximum of 10 keep
			// indices 5 to 14. The result is a view of the matched list.
			matched = matched.subList(size - max, size); // last entries 
		}
		return matched;
	}
	
	/**
	 * Adds a proposal to the history.
	 * 
	 * If the proposal is already present, it is moved to the tail.
	 *
	 * @param aProposal the proposal to add
	 * @return <code>true</code> if the proposal is added, <code>false</code> if
	 * it is being moved.
	 */
	public boolean add(ElementProposal aProposal) {
		/*
		 * If a proposal in the list is selected, then it is moved to the list
		 * end.  In this way, the back of the list is the last selected.
		 */
		if (aProposal == null) return false;  // sanity check
		// Trimming happens before adding, so after an add the history can hold maxHistorySize + 1
		// entries. For example, at 100 of 100 an add gives 101.
		while (entries.size() > maxHistorySize) {
			entries.removeFirst();  // drop entries off the front
		}
		if (entries.contains(aProposal) == false) {
			entries.addLast(aProposal);
			return true;  // the proposal was added
		}
		else {  // already present, move to back
			// An entry that is already last is left in place.
			if (entries.indexOf(aProposal) != entries.size() - 1) {  // if not already at tail
				entries.remove(aProposal);  // reorganize the list
				entries.addLast(aProposal);
			}
		}
		return false;
	}
	
	/**
	 * Gets a value indicating whether the specified proposal is already in the
	 * history.
	 *
	 * @param proposal the proposal to check
	 * @return <code>true</code> if the proposal is in the history, otherwise
	 * <code>false</code>
	 */
	public boolean contains(ElementProposal proposal) {
		return entries.contains(proposal);
	}

	/**
	 * Gets the index of the specified proposal in this list.
	 *
	 * @param proposal the proposal to retrieve
	 * @return the index of the proposal, <code>-1</code> if the proposal is not
	 * in the history list.
	 */
	public int indexOf(ElementProposal proposal) {
		return entries.indexOf(proposal);
	}

	/**
	 * Clears the collections managed by this proposal history.
	 */
	public void clear() {
		entries.clear();
	}

	/**
	 * Gets the maximum number of items in the history.
	 *
	 * @return the maximum size of the history.
	 */
	public int getMaxHistorySize() {
		return maxHistorySize;
	}

	/**
	 * Sets the maximum number of items in the history.
	 *
	 * @param maxHistorySize the maximum number of items in the history.
	 */
	public void setMaxHistorySize(int maxHistorySize) {
		// A negative size is taken as its magnitude. Lowering the size drops the oldest entries at
		// once.
		this.maxHistorySize = Math.abs(maxHistorySize);
		while (entries.size() > this.maxHistorySize) {
			entries.removeFirst();  // drop entries on the front
		}
	}
	
	/**
	 * Returns the maximum number of suggestions.
	 *
	 * @return the maximum number of suggestions
	 */
	public int getMaxSuggestions() {
		return maxSuggestions;
	}

	/**
	 * Sets the maximum number of suggestions to return.
	 *
	 * @param maxSuggestions the max number of suggestions
	 */
	public void setMaxSuggestions(int maxSuggestions) {
		// A negative value is taken as its magnitude. With 0, findMatching always returns an empty
		// list.
		this.maxSuggestions = Math.abs(maxSuggestions);
	}
}
