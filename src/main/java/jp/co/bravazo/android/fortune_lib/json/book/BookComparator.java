/*
 * Orders book menu entries by publish time in ascending seconds. Entries with equal times are
 * ordered by descending order value.
 */
package jp.co.bravazo.android.fortune_lib.json.book;

import java.util.Comparator;

public class BookComparator implements Comparator<BookMenuStatus>{

	@Override
	public int compare(BookMenuStatus bookMenuStatus1, BookMenuStatus bookMenuStatus2) {
		int comp = 0;
		// Ascending by raw publish seconds. For example, 100 and 200 give -100, so the entry
		// published at 100 comes first.
		comp = bookMenuStatus1.getPublishDateInt() -bookMenuStatus2.getPublishDateInt(); 
		if(comp == 0){
			// The operands are reversed for the tie-break. For equal dates with orders 3 and 5,
			// the result is 5-3=2, so the entry with order 5 comes first.
			comp = bookMenuStatus2.getOrder() - bookMenuStatus1.getOrder(); 
		}
		return comp;
	}
}
