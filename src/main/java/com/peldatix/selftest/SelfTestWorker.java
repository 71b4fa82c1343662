/*
 * Runs the self tests on a worker thread and reports each result to the owning SelfTester. Test
 * ids come from the given int array when the native item text is empty, and otherwise from that
 * text. Both loops check the tester's mIsChecking flag before each test, so stop() ends the run
 * after the current test. The native library is freed after the loops finish or after a caught
 * exception.
 */
package com.peldatix.selftest;

import android.text.TextUtils;

import java.util.ArrayList;

public final class SelfTestWorker implements Runnable {
    public final SelfTester tester;
    public ArrayList parsedItems;
    public final String itemsText;
    public final int[] itemIds;

    public SelfTestWorker(SelfTester tester, String itemsText, int[] ids) {
        this.tester = tester;
        this.itemsText = itemsText;
        this.itemIds = ids;
    }

    @Override
    public final void run() {
        String items = itemsText;
        int[] ids = itemIds;
        SelfTester selfTester = this.tester;
        try {
            if (TextUtils.isEmpty(items)) {
                for (int i = 0; i < ids.length && selfTester.mIsChecking.get(); i++) {
                    int id = ids[i];
                    boolean result = selfTester.selfTest(id);
                    // The flag is cleared before the last result is posted, so a listener reading
                    // getState on that result already sees false.
                    if (i == ids.length - 1) {
                        selfTester.mIsChecking.set(false);
                    }
                    selfTester.postSelfTestResult(id, result);
                }
            } else {
                // Items are separated by '|' and each item's first comma field is its id; for
                // example "3,a|5,b" yields ids 3 and 5. The ids array is not used in this branch.
                String[] itemsArray = items.split("\\|");
                parsedItems = new ArrayList();
                for (int i = 0; i < itemsArray.length; i++) {
                    String[] itemData = itemsArray[i].split(",");
                    parsedItems.add(itemData[0]);
                }
                for (int i = 0; i < parsedItems.size() && selfTester.mIsChecking.get(); i++) {
                    int id = Integer.parseInt((String) parsedItems.get(i));
                    boolean result = selfTester.selfTest(id);
                    if (i == parsedItems.size() - 1) {
                        selfTester.mIsChecking.set(false);
                    }
                    selfTester.postSelfTestResult(id, result);
                }
            }
        } catch (Exception e) {
            // A non-numeric id makes parseInt throw; the flag is then cleared so it does not block
            // a later start().
            e.printStackTrace();
            selfTester.mIsChecking.set(false);
        }
        selfTester.freeLibrary();
    }
}
