/*
 * Holds one page of an Elasticsearch query result: the requested page number and size, the total
 * hit and page counts, and the page's items. Callers read items back by casting it to the form
 * they asked for.
 */
package antu.elasticsearch;

/**
 * 分页查询结果<br>
 * items: pageJson为json数组字符串, pageList为对象列表
 */
public class EsPageInfo<T> {
    private int currentPage;
    private int itemsPrePage;
    private long totalItems;
    private long totalPages;
    /**
     * Typed as Object so one holder can carry either a json array string or a list of mapped
     * objects.
     */
    private Object items;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getItemsPrePage() {
        return itemsPrePage;
    }

    public void setItemsPrePage(int itemsPrePage) {
        this.itemsPrePage = itemsPrePage;
    }

    public long getTotalItems() {
        return totalItems;
    }

    public void setTotalItems(long totalItems) {
        this.totalItems = totalItems;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public void setTotalPages(long totalPages) {
        this.totalPages = totalPages;
    }

    public Object getItems() {
        return items;
    }

    public void setItems(Object items) {
        this.items = items;
    }
}
