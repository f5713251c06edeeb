/*
 * Tests the light reader's entities and one reader screen. StrategyBook lays pages out flat and
 * finds them by id, and it builds categories and a size label from a catalogue answer.
 * TwoLevelPage turns its own sections into a hidden first child. Download statuses map onto
 * DownloadStatus, and a page address built from an id uses ASCII digits. A page that fails to load
 * offers a retry that works.
 */
package ctrip.android.destination.strategy.light;

import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ctrip.android.destination.repository.remote.models.http.GetNewPocketBookTagResponse;
import ctrip.android.destination.repository.remote.models.http.PagesBean;
import ctrip.android.destination.repository.remote.models.http.PocketBookNewTagDtoListBean;
import ctrip.android.destination.strategy.HostRule;
import ctrip.android.destination.strategy.download.GSStrategyModel.GSStrategyDownLoadStatus;
import ctrip.android.destination.strategy.light.entity.OneLevelCategory;
import ctrip.android.destination.strategy.light.entity.StrategyBook;
import ctrip.android.destination.strategy.light.entity.ThreeLevelChildren;
import ctrip.android.destination.strategy.light.entity.TwoLevelPage;
import ctrip.android.destination.strategy.light.util.GSStrategyLightUtil;
import ctrip.android.destination.strategy.model.entity.DownloadStatus;
import ctrip.android.destination.view.common.GSGenericFragmentActivity;
import guideserver.GuideServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class EntityRulesTest {
    @Rule
    public HostRule host = new HostRule();

    @Test
    public void bookPagesLieFlatInCategoryOrderAndAreFoundById() {
        // Three categories hold four pages in all, and the id 2 appears in both A and C.
        StrategyBook book = StrategyBook.parse("[{catalog_name:'A',category_type:1,pages:[{id:1},{id:2}]},"
                + "{catalog_name:'B',category_type:6,pages:[{id:3}]},{catalog_name:'C',category_type:5,pages:[{id:2}]}]");
        assertEquals(4, book.getTwoLevelPages().size());
        // Positions count across the flat list: page 3 is at 2, after pages 1 and 2 of A.
        assertEquals(2, book.getPagePositionTwoLevelPageId(3));
        // The position lookup finds the first page with id 2 (index 1), yet the category lookup
        // below returns C, the later one.
        assertEquals(1, book.getPagePositionTwoLevelPageId(2));
        // An unknown id gives -1 for the position and null for the category.
        assertEquals(-1, book.getPagePositionTwoLevelPageId(0));
        assertEquals("B", book.getOneLevelCategoryByTwoLevelPageId(3).catalog_name);
        assertEquals("C", book.getOneLevelCategoryByTwoLevelPageId(2).catalog_name);
        assertNull(book.getOneLevelCategoryByTwoLevelPageId(9));
        // Text that is not valid JSON, and no text at all, parse to null rather than throwing.
        assertNull(StrategyBook.parse("{not json"));
        assertNull(StrategyBook.parse(""));
    }

    @Test
    public void catalogueAnswerGivesCategoriesWithTheBookNamesAndItsSizeInKOrRoundedM() {
        GetNewPocketBookTagResponse answer = new GetNewPocketBookTagResponse();
        // A fresh answer with no tag added and a null answer both parse to null.
        assertNull(StrategyBook.parse(answer));
        assertNull(StrategyBook.parse((GetNewPocketBookTagResponse) null));
        PocketBookNewTagDtoListBean tag = new PocketBookNewTagDtoListBean();
        PagesBean bean = new PagesBean();
        bean.id = 7;
        bean.url = "u7";
        tag.pages.add(bean);
        answer.pocketBookNewTagDtoList.add(tag);
        answer.pocketBookNewTagDtoList.add(new PocketBookNewTagDtoListBean());
        // A tag whose pages are null must still give a category with an empty page list, as
        // checked below.
        answer.pocketBookNewTagDtoList.get(1).pages = null;
        answer.districtName = "杭州";
        answer.pocketBookName = "杭州";
        answer.shareImageUrl = "s.png";
        StrategyBook book = StrategyBook.parse(answer);
        OneLevelCategory second = book.getCategoryList().get(1);
        // Every category carries the answer's district name, book name and share image.
        assertEquals(Arrays.asList("杭州", "杭州", "s.png", 0), Arrays.asList(second.DistrictName, second.PocketBookName, second.ShareImageUrl, second.pages.size()));
        assertEquals("u7", book.getTwoLevelPages().get(0).url);
        // The pairs fix the boundaries: 0 shows nothing, 99 is the largest size shown in K, and
        // from 100 the size is shown in M to one decimal. 1075 and 1076 fall on either side of the
        // rounding step from 1.0M to 1.1M.
        int[] kb = {0, 99, 100, 1075, 1076};
        String[] shown = {"", "(99K)", "(0.1M)", "(1.0M)", "(1.1M)"};
        for (int i = 0; i < kb.length; i++) {
            answer.totalSize = kb[i];
            assertEquals(shown[i], StrategyBook.parse(answer).getTotalSize());
        }
    }

    @Test
    public void pageOwnSectionsBecomeAHiddenFirstChildAndTheFirstRealChildOpens() {
        TwoLevelPage page = TwoLevelPage.parse("{id:5,sections:[{Title:'s'}],children:[{id:51},{id:52}]}");
        List<ThreeLevelChildren> children = page.children;
        assertEquals(3, children.size());
        // Page 5's own sections become a virtual first child that hides its group and expands, and
        // that child shares the page's very sections list object.
        assertTrue(children.get(0).isVirtualChild() && children.get(0).needHideGroup && children.get(0).needExpandChildren);
        assertSame(page.sections, children.get(0).sections);
        assertTrue(children.get(1).needExpandChildren);
        // The first real child also expands, and later children neither expand nor hide their
        // group.
        assertFalse(children.get(2).needExpandChildren || children.get(2).needHideGroup);
        page = TwoLevelPage.parse("{id:6,children:[{id:61},{id:62}]}");
        assertEquals(2, page.children.size());
        // Without sections of its own, a page gets no virtual child, and its first real child
        // expands.
        assertTrue(page.children.get(0).needExpandChildren && !page.children.get(0).isVirtualChild());
        // Broken JSON gives null.
        assertNull(TwoLevelPage.parse("{broken"));
    }

    @Test
    public void downloadStatusParse() {
        GSStrategyDownLoadStatus[] from = GSStrategyDownLoadStatus.values();
        List<DownloadStatus> to = Arrays.asList(DownloadStatus.Not_DownLoaded, DownloadStatus.Downloading,
                DownloadStatus.Pause_Download, DownloadStatus.Has_Downloaded, DownloadStatus.Pause_Download);
        // The statuses are matched by declaration order, and the enum's name is the failure
        // message. The second and last values both map to Pause_Download, and the list must be as
        // long as the enum or to.get throws.
        for (int i = 0; i < from.length; i++) {
            assertEquals(from[i].name(), to.get(i), DownloadStatus.parse(from[i]));
        }
    }

    // A page without its own url is fetched by id, written in ASCII digits in any locale.
    @Test
    public void pageAddressByIdKeepsAsciiDigits() {
        Locale locale = Locale.getDefault();
        // The Arabic default locale can format numbers with non-ASCII digits; the id must still
        // appear as 42. The finally block restores the locale so that later tests are not
        // affected.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            assertEquals("http://strategy-download.example/Pocket/New/Json/s_42.txt", GSStrategyLightUtil.getDownloadPageUrl(42));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aPageThatFailsToDownloadShowsARetryThatReloadsIt() throws Exception {
        GSGenericFragmentActivity screen = ReaderTest.open(host, 11, 1103, 0);
        // The reader opens guide 11 at page 1103; the title "3/5" shows that the page is loaded.
        ReaderTest.waitTitle(host, screen, "3/5");
        host.server.stop();
        // With the server stopped, the page at position 2 shows the load failure.
        View page = ReaderTest.shown(host, screen, 2, "加载失败，请稍后再试");
        // Reusing the stopped server's port lets requests to the same address succeed without
        // changing destination.server.
        host.server = GuideServer.start(URI.create(host.server.getUrl()).getPort());
        ReaderTest.tap(page, "刷新");
        page = ReaderTest.shown(host, screen, 2, "不可错过的地方。");
        // After the reload, the retry text must be gone from the page.
        assertFalse(HostRule.texts(page).contains("刷新"));
    }
}
