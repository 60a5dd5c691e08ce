/*
 * Builds a pie chart of audited guarantee letter amounts per financial institution when the form's
 * data is created. selectData queries the letters the user may see and fetches today's exchange
 * rates into the current org's base currency for every letter currency. It left-joins the rates on
 * currency, multiplies amount by rate, and sums per institution. refreshChart sorts the totals in
 * descending order, keeps the largest eight, and folds the rest into an "other" slice before
 * binding the series. Any failure or missing base currency leaves the chart undrawn.
 */
package kd.tmc.gm.formplugin.home;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 保函分析图表（按金融机构汇总保函金额）
 */
public class LetterOfGuaranteeAnalysisHistogramChartPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(LetterOfGuaranteeAnalysisHistogramChartPlugin.class);

    private static final String CHART_PROP = "piechartap";
    /**
     * The slice key is the institution's bank category name when it has one and its institution
     * type number equals the literal code; otherwise it is the institution's own name.
     */
    private static final String LETTER_OF_GUARANTEE_PROPS = "case when finorginfo.bank_cate.name is not null " +
            "and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else " +
            "finorginfo.name end as finorginfomain,amount,currency";
    /**
     * exchrate comes from the joined rate data set, not from the letter query.
     */
    private static final String LETTER_OF_GUARANTEE_COLUMNS = "finorginfomain,amount,currency,exchrate";

    /**
     * Maximum number of named slices; every institution beyond this goes into the "other" slice.
     */
    private static final int SIZE = 8;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshChart();
    }

    /**
     * 刷新图表
     */
    private void refreshChart() {
        //查询数据
        Map<String, BigDecimal> map = selectData();
        // Null covers a missing base currency and any exception during rate conversion; the chart
        // is then left untouched.
        if (map == null || map.isEmpty()) {
            return;
        }
        //排序
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // Sorts by converted amount, largest first; values are never null because selectData maps
        // a null sum to zero.
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        List<ItemValue> sortList = new ArrayList<>(SIZE + 1);
        BigDecimal otherTotal = Constants.ZERO;
        // With 11 institutions, indices 0–7 become slices and the amounts at 8–10 are added into
        // otherTotal.
        for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
            Map.Entry<String, BigDecimal> entry = list.get(rowIdx);
            if (rowIdx < SIZE) {
                sortList.add(new ItemValue(entry.getKey(), entry.getValue()));
            } else {
                otherTotal = otherTotal.add(entry.getValue());
            }
        }
        // The "other" slice is always added, with zero when there are eight or fewer institutions.
        sortList.add(new ItemValue(ResManager.loadKDString("其它", "LetterOfGuaranteeAnalysisHistogramChartPlugin_1", "tmc-gm-formplugin", new Object[0]), otherTotal));
        PieChart chart = this.getControl(CHART_PROP);
        setTitle(chart);
        // Clears earlier series before the new one is created and bound.
        chart.clearData();
        setData(chart, sortList);
    }

    private void setTitle(PieChart chart) {

        chart.setMargin(Position.left, "30px");
        // The wider right margin leaves room for the vertical, scrollable legend anchored at the
        // right.
        chart.setMargin(Position.right, "120px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");

        chart.setShowLegend(true);
        chart.setLegendPropValue("type", "scroll");
        chart.setLegendPropValue("orient", "vertical");
        chart.setLegendPropValue("right", 10);
        chart.setLegendPropValue("top", 20);
        chart.setLegendPropValue("bottom", 20);
        chart.setLegendVertical(true);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setShowTooltip(true);
    }

    private void setData(PieChart chart, List<ItemValue> list) {
        PieSeries pieSeries = createPieSeries(chart, ResManager.loadKDString("保函金额", "LetterOfGuaranteeAnalysisHistogramChartPlugin_0", "tmc-gm-formplugin", new Object[0]));
        pieSeries.setData(list.toArray(new ItemValue[0]));
        chart.bindData(null);
    }

    private PieSeries createPieSeries(PieChart column, String name) {
        PieSeries pieSeries = column.createSeries(name);
        pieSeries.setType(ChartType.pie);
        pieSeries.setRadius("70%");
        pieSeries.setAnimationDuration(1500);
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("shadowBlur", 10);
        itemStyle.put("shadowOffsetX", 0);
        itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
        pieSeries.setPropValue("itemStyle", itemStyle);
        // Registers the path itemStyle → normal → color on the series.
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        pieSeries.addFuncPath(list);
        Label label = new Label();
        // Slice labels are hidden; names appear through the legend and tooltip instead.
        label.setShow(false);
        pieSeries.setLabel(label);
        return pieSeries;
    }

    /**
     * 获取数据
     *
     * @return
     */
    private Map<String, BigDecimal> selectData() {
        // 当前组织ID
        long orgId = TmcOrgDataHelper.getCurrentOrgId();
        // 获取基准币
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(orgId);
        if (EmptyUtil.isEmpty(baseCurrency)) {
            return null;
        }
        // Target currency of every conversion, so all slice amounts are in the current org's base
        // currency.
        long baseCurrencyId = baseCurrency.getLong("id");
        DataSet letterOfGuaranteeDs = selectLetterOfGuaranteeBillList();
        try {
            List<Long> currencyIdList = new ArrayList<>(10);
            // A copy is iterated so the original data set is still available for the join; the
            // list holds one id per letter, duplicates included.
            letterOfGuaranteeDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
            DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList,
                    baseCurrencyId, orgId, DateUtils.getCurrentDate(), true);
            // Exposes the rate as exchrate, the column name selected after the join.
            exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");
            // The left join keeps letters with no rate for their currency; their exchrate, and so
            // gamount, is null.
            DataSet resultDS = letterOfGuaranteeDs.leftJoin(exchangeRateDS).on("currency", "tarcurrency")
                    .select(LETTER_OF_GUARANTEE_COLUMNS.split(",")).finish();
            // 折算后金额
            resultDS = resultDS.addField("amount*exchrate", "gamount");
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gamount").finish();
            Map<String, BigDecimal> map = new TreeMap<>();
            BigDecimal gAmount;
            for (Row letterDatum : resultDS.copy()) {
                gAmount = letterDatum.getBigDecimal("gamount");
                map.put(letterDatum.getString("finorginfomain"),
                        EmptyUtil.isEmpty(gAmount) ? BigDecimal.ZERO : gAmount.setScale(6, BigDecimal.ROUND_HALF_UP));
            }
            return map;
        } catch (Exception e) {
            logger.error("获取汇率转换异常:", e);
            return null;
        }
    }

    /**
     * 查询保函信息
     *
     * @return
     */
    private DataSet selectLetterOfGuaranteeBillList() {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        String appId = this.getView().getFormShowParameter().getAppId();
        // Bank orgs the current user is authorised for on the guarantee letter form, used for the
        // reissue branch.
        List<Long> authorizedBankOrgId = TmcOrgDataHelper.getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), appId, "gm_letterofguarantee",
                "47150e89000000ac");
        QFilter reissueFilter = new QFilter("isreissue", "=", "1").and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // When the list is null, the reissue branch matches no applying org.
        reissueFilter = reissueFilter.and("applyorg", "in", authorizedBankOrgId != null ? authorizedBankOrgId : Collections.emptyList());
        QFilter auth = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "gm_letterofguarantee");
        // Copies keep the two branches from sharing one filter object: (audited AND main-org
        // authority) OR (audited AND reissued AND applying-org condition).
        qFilter = qFilter.copy().and(auth).or(qFilter.copy().and(reissueFilter));
        return QueryServiceHelper.queryDataSet("letterOfGuarantee", "gm_letterofguarantee", LETTER_OF_GUARANTEE_PROPS, qFilter.toArray(), null);
    }
}
