package net.soldevel.Utils.Push;

import cn.jpush.android.service.JCommonService;

/**
 * Subclasses the JPush common service and adds no overrides.
 */
public class PushService extends JCommonService {
}
