package jp.co.ralnelia.uhfrfid.dotr_android;

import java.util.LinkedList;

/**
 * Every method locks this object, so threads can share the queue. dequeue returns null when the queue
 * is empty, as LinkedList.poll does.
 */
class CommandQueue<T> {
    LinkedList<T> queue = null;

    /**
     * コンストラクタ
     */
    public CommandQueue() {
        queue = new LinkedList<T>();
    }

    /**
     * キューの空判定
     * @return 空判定
     */
    public synchronized boolean isEmpty(){
        return queue.isEmpty();
    }

    /**
     * キューの追加
     * @param item 追加アイテム
     */
    public synchronized void enqueue(T item) {
        queue.add(item);
    }

    /**
     * キューの取出
     * @return 取り出したアイテム
     */
    public synchronized T dequeue() {
        return queue.poll();
    }

    /**
     * 指定アイテムの有無を調べる
     * @param item 対象アイテム
     * @return 有無（true:有り false:無い）
     */
    public synchronized boolean contains(T item){
        return queue.contains(item);
    }

    /**
     * キューのクリア
     */
    public synchronized void clear() {
        queue.clear();
    }
}
