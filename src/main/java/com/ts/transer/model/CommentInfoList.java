package com.ts.transer.model;

import java.util.List;

public class CommentInfoList {
    public int total;
    public List<CommentInfo> comments;
}
