/*
 * Lists a card's states, created, assigned and used, each with a fixed index.
 */
package wsd.card.engine;

/*
 * 卡片状态： 创建未分配、已分配持有或者已使用
 */
public enum CardStatus {
	
	CREATED(0), ASSIGNED(1), USED(2);

	private int mIndex;
	private CardStatus(int index) {
		mIndex = index;
	}
	public int getValueIndex(){
		return mIndex;
	}
}
