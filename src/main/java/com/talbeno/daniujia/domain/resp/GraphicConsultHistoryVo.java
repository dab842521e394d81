/*
 * Holds a page of messages, each with its sender's id, names, image url, text content and an int
 * sendtime.
 */
package com.talbeno.daniujia.domain.resp;

import java.util.List;

public class GraphicConsultHistoryVo {
    public int totalnum;
    public int pagenum;
    public int perpagenum;
    public List<GraphicConsultHistItem> messageinfos;

    public class GraphicConsultHistItem {
        public int id;
        public int sender_id;
        public String name;
        public String username;
        public String imgurl;
        public String content;
        public int sendtime;
    }

}
