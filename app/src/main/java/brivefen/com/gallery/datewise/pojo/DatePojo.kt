package brivefen.com.gallery.datewise.pojo

data class DatePojo (var date:String): ListItem() {
    /**
     * Every DatePojo reports type 0, whatever its date.
     */
    override fun getListItemType(): Int {
       return 0
    }

}
