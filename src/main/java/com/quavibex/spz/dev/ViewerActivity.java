package com.quavibex.spz.dev;

/**
 * MainActivity for the "viewer" role, marked as read-only.
 */
public class ViewerActivity extends MainActivity {
  public ViewerActivity() { super("只读查看：当前账号仅可查看项目信息"); }
}
