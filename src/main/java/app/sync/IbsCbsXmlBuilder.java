/*
 * Turns one sale item's tax setup, held in the in-memory tables of PosSession, into two outputs:
 * an IBSCBS XML fragment from buildIbsCbsXml, and an IcmsFcpValues result from calculateIcmsFcp.
 * buildIbsCbsXml finds the item's active tax classification and passes it to one of three builders
 * (monophasic, credit reversal or grouped IBS/CBS). Those builders read rates from
 * loadDefaultRates and add their amounts onto the optional Metrics object. calculateIcmsFcp forms
 * a base and checks the regime rule. It takes the ICMS rate from the product priority chain or the
 * UF-pair table, and adds FCP when the origin UF's flag for the destination is set. Every method
 * is static and the class holds no fields, so all state comes from PosSession and the arguments.
 */
package app.sync;

import android.content.Context;

import app.dalraro.Metrics;

import java.util.ArrayList;

public class IbsCbsXmlBuilder {

    /**
     * Fallback rates used when the enterprise invoice has no enabled IBS or CBS entry. They are
     * percentages, so cbsRate 0.9 means vBC × 0.009. loadDefaultRates never overwrites ibsMunRate,
     * so every builder sees 0.0 for the municipal rate.
     */
    public static class TaxRates {
        public double ibsStateRate = 0.1;
        public double ibsMunRate = 0.0;
        public double cbsRate = 0.9;
    }

    /**
     * Resolve o modo de calculo do item baseado em sua UF.
     */
    private static PosConstants.TaxCalcType resolveCalcMode(Context context, String itemUf) {
        // A null or empty UF skips the table scan and yields NOCALC. In calculateIcmsFcp, NOCALC
        // leaves the FCP base equal to the plain base.
        if (itemUf == null || itemUf.isEmpty()) {
            return PosConstants.TaxCalcType.NOCALC;
        }

        ArrayList<FcpUfEntry> matrix = PosSession.getInstance(context).getFcpUfs();

        // Matching ignores case. The first row for the UF that has at least one of the two flags
        // set decides. A row with both flags off does not return, so the scan goes on to any later
        // row with the same UF and ends at NOCALC if none is found.
        for (FcpUfEntry r : matrix) {
            if (r.getUf().toUpperCase().equals(itemUf.toUpperCase())) {
                if (r.isIcms() && r.isFcp()) {
                    return PosConstants.TaxCalcType.ICMSFCP;
                } else if (r.isIcms() && !r.isFcp()) {
                    return PosConstants.TaxCalcType.ICMS;
                } else if (!r.isIcms() && r.isFcp()) {
                    return PosConstants.TaxCalcType.FCP;
                }
            }
        }

        return PosConstants.TaxCalcType.NOCALC;
    }

    /**
     * Reads the FcpUfEntry row of the origin UF and takes the boolean column picked by the
     * destination UF; for origin SP and destination RJ this is the SP row's isFlagRj. It returns
     * false when neither icms nor fcp equals 1, when either UF is null or empty, when the
     * destination is not one of the listed codes, or when no row matches the origin.
     */
    private static boolean getStateFlag(Context context, int icms, int fcp, String itemOriginUF, String itemDestinationUF) {

        if ((icms == 1 || fcp == 1) && itemOriginUF != null && !itemOriginUF.isEmpty() && itemDestinationUF != null && !itemDestinationUF.isEmpty()) {

            ArrayList<FcpUfEntry> ufsflag = PosSession.getInstance(context).getFcpUfs();
            // The destination is upper-cased before the switch, so "rj" and "RJ" reach the same
            // case. Each case returns at the first origin match. A break with no match falls
            // through to the final false.
            switch (itemDestinationUF.toUpperCase()) {
                case "AC":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagAc();
                        }
                    }
                    break;
                case "AL":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagAl();
                        }
                    }
                    break;
                case "AM":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagAm();
                        }
                    }
                    break;
                case "AP":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagAp();
                        }
                    }
                    break;
                case "BA":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagBa();
                        }
                    }
                    break;
                case "CE":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagCe();
                        }
                    }
                    break;
                case "DF":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagDf();
                        }
                    }
                    break;
                case "ES":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagEs();
                        }
                    }
                    break;
                case "EX":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagEx();
                        }
                    }
                    break;
                case "GO":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagGo();
                        }
                    }
                    break;
                case "MA":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagMa();
                        }
                    }
                    break;
                case "MG":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagMg();
                        }
                    }
                    break;
                case "MS":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagMs();
                        }
                    }
                    break;
                case "MT":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagMt();
                        }
                    }
                    break;
                case "PA":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagPa();
                        }
                    }
                    break;
                case "PB":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagPb();
                        }
                    }
                    break;
                case "PE":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagPe();
                        }
                    }
                    break;
                case "PI":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagPi();
                        }
                    }
                    break;
                case "PR":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagPr();
                        }
                    }
                    break;
                case "RJ":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagRj();
                        }
                    }
                    break;
                case "RN":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagRn();
                        }
                    }
                    break;
                case "RO":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagRo();
                        }
                    }
                    break;
                case "RR":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagRr();
                        }
                    }
                    break;
                case "RS":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagRs();
                        }
                    }
                    break;
                case "SC":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagSc();
                        }
                    }
                    break;
                case "SE":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagSe();
                        }
                    }
                    break;
                case "SP":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagSp();
                        }
                    }
                    break;
                case "TO":
                    for (FcpUfEntry uf : ufsflag) {
                        if (uf.getUf().toUpperCase().equals(itemOriginUF.toUpperCase())) {
                            return uf.isFlagTo();
                        }
                    }
                    break;
            }
        }

        return false;
    }

/**
 * Returns an empty string, not an empty element, when cClassTrib is 0 or no active classification
 * has that id, so such an item adds no text. Otherwise the IBSCBS element always holds CST and
 * cClassTrib, followed by at most one group. A classification with none of the three flags yields
 * just the two codes. Only the chosen builder touches caller, which may be null.
 */
public static String buildIbsCbsXml(Context context, int cClassTrib, double vBC, double qTrib, Metrics caller) {
        if (cClassTrib == 0) return "";

        TaxClassEntry productTax = findProductTax(context, cClassTrib);
        if (productTax == null) return "";

        StringBuilder xml = new StringBuilder();
        xml.append("<IBSCBS>");
        // CST is zero-padded to three digits and cClassTrib to six, so CST 1 becomes 001 and
        // cClassTrib 123 becomes 000123. String.format prints extra digits rather than truncating
        // when a value is wider than the pad.
        xml.append("<CST>").append(String.format("%03d", productTax.getCst())).append("</CST>");
        xml.append("<cClassTrib>").append(String.format("%06d", cClassTrib)).append("</cClassTrib>");

        // The branch order decides when a classification has more than one flag set: monophasic
        // wins over credit reversal, which wins over the grouped form.
        if (productTax.isMonophasic()) {
            xml.append(buildMonoXml(productTax, qTrib, caller));
        } else if (productTax.isCreditReversal()) {
            xml.append(buildCreditReversalXml(context, vBC, caller));
        } else if (productTax.isGroupBased()) {
            xml.append(buildIbsCbsGroupXml(context, productTax, vBC, caller));
        }

        xml.append("</IBSCBS>");
        return xml.toString();
    }

    /**
     * Computes ICMS and FCP bases, rates and values for one item. VALUE selects how the base is
     * formed: 9 is treated as -1, and -1 uses the summed item base with nothing added. 0 adds a
     * percentage taken from the session's MVA list, 3 keeps the summed base, and any other value
     * replaces the base with vBCST. ICMS is filled only when isRegimeApplicable approves, and FCP
     * only when getStateFlag also approves the UF pair. Any exception is printed and becomes a
     * null return, so callers must check for null.
     */
    public static IcmsFcpValues calculateIcmsFcp(Context context, int flag, int taxRegime, int taxRuleEntityFlag, int taxBenefitsCode, int fcary, double itemValue, double appendValue, double taxValue, int VALUE, double vBCST, int fcpGroup, String itemOriginUF, String itemDestinationUF, int itemEntityId, int itemOrganizationId, int itemTransactionId) {
        try {
            // Folding 9 into -1 sends both through the no-addition path, and both leave modBc
            // unset at the end.
            if (VALUE == 9) VALUE = -1;

            // The sum is rounded half-up to cents before any branch uses it; for example, 100.004
            // + 10 + 0.003 gives 110.01.
            double VBASE = AppUtils.roundHalfUp(itemValue + appendValue + taxValue, 2);
            double VBENEFIT = 0;

            if (VALUE == -1) {
                VBENEFIT = 0;
            } else if (VALUE == 0) {
                double aliquot = 0;

                // With fcpGroup 0 the scan is skipped and the addition is 0. VALUE 0 then forms
                // the same base as -1, but modBc is still set to 0.
                if (fcpGroup != 0) {
                    // The loop does not stop at a match. When several rows match group, origin UF
                    // and benefit code, or a row lists the destination more than once, the last
                    // match sets the percentage. These comparisons are case-sensitive, and a null
                    // UF never matches.
                    for (Terminal t : PosSession.getInstance(context).getMvaList()) {
                        if (t.getGroupId() == fcpGroup && t.getUf().equals(itemOriginUF)) {
                            if (t.getBenefitCode() == taxBenefitsCode) {
                                for (BenefitRate s : t.getRates()) {
                                    if (s.getUf().equals(itemDestinationUF))
                                        aliquot = s.getRate();
                                }
                            }
                        }
                    }
                } else {
                    aliquot = 0;
                }

                // aliquot is a percentage: VBASE 110 with aliquot 40 gives VBENEFIT 44. That
                // amount is added to the ICMS base below but never to the FCP base.
                VBENEFIT = VBASE * (aliquot / 100);
            } else if (VALUE != 3) {
                // For any VALUE other than -1, 0 and 3, the rounded sum is discarded and vBCST is
                // used unrounded. VALUE 3 keeps the sum and, like -1, adds nothing.
                VBASE = vBCST;
            }

            // All six start at 0, so when the regime or the state flag rules a tax out, the result
            // still carries zeros for it.
            double ICMS_BC_REAL = 0, ICMS_RATE = 0, ICMS_VALUE = 0, ICMSFCP_BC_REAL = 0, ICMSFCP_RATE = 0, ICMSFCP_VALUE = 0;

            // A false result leaves both ICMS and FCP at zero, so FCP also depends on this regime
            // check.
            boolean enabled = isRegimeApplicable(context, taxRuleEntityFlag, taxRegime, flag);
            if (enabled) {
                ICMS_BC_REAL = VBASE + (VBENEFIT);

                double ICMS_RATE_LOCAL = lookupProductRate(context, PosConstants.TaxType.ICMS.getCode(), itemEntityId, itemOrganizationId, itemTransactionId, flag, taxRegime);
                // A product-level rate of 0, including one configured as 0, falls back to the
                // UF-pair table. Both sources give fractions, so a base of 154 at 0.18 gives
                // ICMS_VALUE 27.72. A null destination UF reaching lookupIcmsRate throws and ends
                // in the null return.
                ICMS_RATE = (ICMS_RATE_LOCAL > 0 ? ICMS_RATE_LOCAL : lookupIcmsRate(context, itemOriginUF, itemDestinationUF));
                ICMS_VALUE = ICMS_BC_REAL * ICMS_RATE;

                // Passing 1 as the fcp argument makes getStateFlag's first test pass whatever
                // fcary holds. The call therefore reduces to two checks: both UFs are present, and
                // the origin row's flag for the destination is set.
                if (getStateFlag(context, fcary, 1, itemOriginUF, itemDestinationUF)) {
                    // The FCP rate depends only on the group and the destination column, never on
                    // the origin UF.
                    ICMSFCP_RATE = lookupFcpRate(context, fcpGroup, itemDestinationUF);

                    PosConstants.TaxCalcType taxCalcType = resolveCalcMode(context, itemOriginUF);
                    ICMSFCP_BC_REAL = VBASE;
                    // The calculation mode comes from the origin UF row. The base is grossed up by
                    // dividing by one minus the included rates. With VBASE 100, ICMS 0.18 and FCP
                    // 0.02: ICMSFCP gives 100 / 0.80 = 125, ICMS gives 100 / 0.82 ≈ 121.95, FCP
                    // gives 100 / 0.98 ≈ 102.04, and NOCALC keeps 100.
                    if (taxCalcType == PosConstants.TaxCalcType.FCP) {
                        ICMSFCP_BC_REAL = (VBASE / (1 - ICMSFCP_RATE));
                    } else if (taxCalcType == PosConstants.TaxCalcType.ICMS) {
                        ICMSFCP_BC_REAL = (VBASE / (1 - ICMS_RATE));
                    } else if (taxCalcType == PosConstants.TaxCalcType.ICMSFCP) {
                        ICMSFCP_BC_REAL = (VBASE / (1 - (ICMS_RATE + ICMSFCP_RATE)));
                    } else if (taxCalcType != PosConstants.TaxCalcType.NOCALC) {
                        // A mode other than the four named ones zeroes the base, which then clears
                        // the rate at the end of this block.
                        ICMSFCP_BC_REAL = 0;
                    }

                    // The value is taken before the field switches below. With base 125 and rate
                    // 0.02 it is 2.50 even if vBCFCP is later switched off; the zero checks on the
                    // result then clear it.
                    ICMSFCP_VALUE = ICMSFCP_BC_REAL * ICMSFCP_RATE;

                    // Each of the three outputs can be switched off per tax rule. isFieldEnabled
                    // returns false when no rule with this id has a non-empty value, so an
                    // unconfigured rule turns all FCP output off.
                    if (!isFieldEnabled(context, taxRuleEntityFlag, "vBCFCP"))
                        ICMSFCP_BC_REAL = 0;
                    if (!isFieldEnabled(context, taxRuleEntityFlag, "pFCP"))
                        ICMSFCP_RATE = 0;
                    if (!isFieldEnabled(context, taxRuleEntityFlag, "vFCP"))
                        ICMSFCP_VALUE = 0;

                    // A zero base forces a zero rate, so unused FCP never reports a percentage.
                    if(ICMSFCP_BC_REAL == 0) ICMSFCP_RATE = 0;
                }
            }

            IcmsFcpValues results = new IcmsFcpValues();
            results.setVBc(AppUtils.roundHalfUp(ICMS_BC_REAL, 2));
            // Rates are held as fractions and reported as percentages with two decimals, so 0.18
            // becomes 18.00.
            results.setPIcms(AppUtils.roundHalfUp((ICMS_RATE * 100), 2));
            results.setVIcms(AppUtils.roundHalfUp(ICMS_VALUE, 2));
            // The field switches are applied again on the rounded values; after the earlier
            // zeroing this repeats the same decision.
            results.setVBcFcp(isFieldEnabled(context, taxRuleEntityFlag, "vBCFCP") ? AppUtils.roundHalfUp(ICMSFCP_BC_REAL, 2) : 0);
            results.setPFcp(isFieldEnabled(context, taxRuleEntityFlag, "pFCP") ? AppUtils.roundHalfUp((ICMSFCP_RATE * 100), 2) : 0);
            results.setVFcp(isFieldEnabled(context, taxRuleEntityFlag, "vFCP") ? AppUtils.roundHalfUp(ICMSFCP_VALUE, 2) : 0);

            // These three checks run in order and together ensure that vBcFcp, vFcp and pFcp are
            // either all non-zero or all zero. For example, a base of 0.004 rounds to 0.00 and
            // clears a non-zero value and percentage.
            if(results.getVBcFcp() == 0) {
                results.setVFcp(0);
                results.setPFcp(0);
            }
            if(results.getVFcp() == 0) {
                results.setVBcFcp(0);
                results.setPFcp(0);
            }
            if(results.getPFcp() == 0) {
                results.setVBcFcp(0);
                results.setVFcp(0);
            }

            // When VALUE was -1 or 9, modBc keeps whatever IcmsFcpValues starts with. Otherwise it
            // carries VALUE unchanged, including 0 and 3.
            if(VALUE != -1) results.setModBc(VALUE);

            return results;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Finds the first tax rule whose id matches and whose value text is non-empty, and returns
     * whether that text contains the field name, ignoring case. For example, a value
     * "vBCFCP;pFCP;vFCP" enables all three. Rules with the id but a null or empty value are
     * skipped. Once a rule decides, later rules with the same id are never read.
     */
    private static boolean isFieldEnabled(Context context, int ruleEntityId, String fields) {
        ArrayList<TaxRuleEntry> rules = PosSession.getInstance(context).getCsts();

        for(TaxRuleEntry r : rules) {
            if(r.getRuleId() == ruleEntityId && r.getValue() != null && !r.getValue().isEmpty()) {
                return r.getValue().toUpperCase().contains(fields.toUpperCase());
            }
        }

        return false;
    }

    /**
     * Sorts the regime into the real/presumed family or the simple family, and returns false for
     * any other regime without reading rules. The first rule with this id whose standard and
     * simple flags both equal the item's family then decides through isEnabled. A rule id of 0, or
     * no fitting rule, gives false. A rule with both flags set never matches, because exactly one
     * of isReal and isSimple is true.
     */
    private static boolean isRegimeApplicable(Context context, int ruleEntityId, int appliedRegime, int appliedValue) {
        boolean isReal = false;
        boolean isSimple = false;

        if (appliedRegime == PosConstants.TaxRegime.REAL_PROFIT.getCode())
            isReal = true;
        else if (appliedRegime == PosConstants.TaxRegime.REAL_N_PROFIT.getCode())
            isReal = true;
        else if (appliedRegime == PosConstants.TaxRegime.PRESUMED_N_PROFIT.getCode())
            isReal = true;
        else if (appliedRegime == PosConstants.TaxRegime.PRESUMED_PROFIT.getCode())
            isReal = true;
        else if (appliedRegime == PosConstants.TaxRegime.SIMPLE_NATIONAL.getCode())
            isSimple = true;
        else if (appliedRegime == PosConstants.TaxRegime.SIMPLE_NATIONAL_MEI.getCode())
            isSimple = true;
        else return false;

        if (ruleEntityId != 0) {
            ArrayList<TaxRuleEntry> rules = PosSession.getInstance(context).getCsts();
            for (TaxRuleEntry ir : rules) {
                if (ir.getRuleId() == ruleEntityId) {
                    if (ir.isStandardRegime() == isReal) {
                        if (ir.isSimpleRegime() == isSimple) {
                            return ir.isEnabled();
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * True if any operation nature with this id has status 1. The scan does not stop at the first
     * id match, so among duplicate ids one active entry is enough. An empty list gives false.
     */
    public static boolean hasActiveEntry(Context context, int id) {
        ArrayList<OperationNature> taxUtil = PosSession.getInstance(context).getCfops();

        for (OperationNature r : taxUtil) {
            if (r.getId() == id) {
                if (r.getStatus() == 1) return true;
            }
        }

        return false;
    }

    /**
     * Both amounts come from the full vBC with no reduction, and IBS uses the sum of the state and
     * municipal rates. With the TaxRates defaults and vBC 200, IBS is 200 × 0.1 / 100 = 0.20 and
     * CBS is 200 × 0.9 / 100 = 1.80.
     */
    private static String buildCreditReversalXml(Context context, double vBC, Metrics caller) {
        TaxRates rates = loadDefaultRates(context);
        double vIBSEstCred = AppUtils.roundHalfUp(vBC * ((rates.ibsStateRate + rates.ibsMunRate) / 100.0), 2);
        double vCBSEstCred = AppUtils.roundHalfUp(vBC * (rates.cbsRate / 100.0), 2);

        StringBuilder xml = new StringBuilder();
        xml.append("<gEstornoCred>");
        xml.append("<vIBSEstCred>").append(AppUtils.formatDecimal(vIBSEstCred, 2)).append("</vIBSEstCred>");
        xml.append("<vCBSEstCred>").append(AppUtils.formatDecimal(vCBSEstCred, 2)).append("</vCBSEstCred>");
        xml.append("</gEstornoCred>");

        // caller is optional. When given, its two fields act as running sums, so repeated calls
        // for several items accumulate.
        if (caller != null) {
            caller.setVisible(true);
            caller.setPadding(caller.getPadding() + vIBSEstCred);
            caller.setSpacing(caller.getSpacing() + vCBSEstCred);
        }

        return xml.toString();
    }

    /**
     * Applies an optional base reduction and an optional rate reduction, then computes the state,
     * municipal and CBS amounts on the resulting base. It can move those amounts wholly into
     * deferral, writes the gIBSCBS XML, and adds the amounts to caller.
     */
    private static String buildIbsCbsGroupXml(Context context, TaxClassEntry productTax, double vBC,
                                                Metrics caller) {
        TaxRates rates = loadDefaultRates(context);
        double ibsStateRate = rates.ibsStateRate;
        double ibsMunRate = rates.ibsMunRate;
        double cbsRate = rates.cbsRate;

        // Both reductions are percentages. A value of 0 or below leaves the matching base and
        // rates untouched.
        double redAliqIBS = productTax.getIbsReduction();
        double redAliqCBS = productTax.getCbsReduction();

        double effectiveBase = vBC;
        // Only the IBS reduction shrinks the base, and the reduced base is then used for CBS too.
        // vBC 100 with an IBS reduction of 60 gives base 40 for all three amounts, whatever the
        // CBS reduction is.
        if (productTax.isBaseReduced() && redAliqIBS > 0) {
            effectiveBase = vBC * (1 - redAliqIBS / 100.0);
        }

        double effectiveIbsState = ibsStateRate;
        double effectiveIbsMun = ibsMunRate;
        double effectiveCbs = cbsRate;

        // Rate reduction scales the nominal rates. When a classification is both base- and
        // rate-reduced, the IBS reduction acts on both. For example, vBC 100, state rate 0.1 and
        // reduction 60 give 40 × 0.04 / 100 = 0.016, rounded to 0.02.
        if (productTax.isRateReduced()) {
            if (redAliqIBS > 0) {
                effectiveIbsState = ibsStateRate * (1 - redAliqIBS / 100.0);
                effectiveIbsMun = ibsMunRate * (1 - redAliqIBS / 100.0);
            }
            if (redAliqCBS > 0) {
                effectiveCbs = cbsRate * (1 - redAliqCBS / 100.0);
            }
        }

        // Each amount is rounded to cents on its own, so vIBS below is a sum of two rounded values
        // rather than a rounded sum.
        double vIBSUF = AppUtils.roundHalfUp(effectiveBase * (effectiveIbsState / 100.0), 2);
        double vIBSMun = AppUtils.roundHalfUp(effectiveBase * (effectiveIbsMun / 100.0), 2);
        double vCBS = AppUtils.roundHalfUp(effectiveBase * (effectiveCbs / 100.0), 2);

        double pDifUF = 0, vDifUF = 0;
        double pDifMun = 0, vDifMun = 0;
        double pDifCBS = 0, vDifCBS = 0;

        // Deferral is all or nothing here. The whole rounded amount moves to vDif and the payable
        // amount becomes exactly 0; for example, vIBSUF 1.00 gives vDifUF 1.00 and vIBSUF 0.00.
        // vIBS and caller's totals then carry zero payable IBS and CBS.
        if (productTax.isDeferred()) {
            pDifUF = 100.0;
            pDifMun = 100.0;
            pDifCBS = 100.0;
            vDifUF = AppUtils.roundHalfUp(vIBSUF * 1.0, 2);
            vDifMun = AppUtils.roundHalfUp(vIBSMun * 1.0, 2);
            vDifCBS = AppUtils.roundHalfUp(vCBS * 1.0, 2);
            vIBSUF -= vDifUF;
            vIBSMun -= vDifMun;
            vCBS -= vDifCBS;
        }

        // vIBS is taken after deferral, so it is the payable state amount plus the payable
        // municipal amount.
        double vIBS = vIBSUF + vIBSMun;
        StringBuilder xml = new StringBuilder();
        xml.append("<gIBSCBS>");
        // vBC is written as the possibly reduced base, not the vBC argument.
        xml.append("<vBC>").append(AppUtils.formatDecimal(effectiveBase, 2)).append("</vBC>");

        xml.append("<gIBSUF>");
        // pIBSUF, pIBSMun and pCBS always carry the nominal rate from loadDefaultRates. A reduced
        // rate appears only as pAliqEfet inside gRed.
        xml.append("<pIBSUF>").append(AppUtils.formatDecimal(ibsStateRate, 4)).append("</pIBSUF>");
        xml.append("<vIBSUF>").append(AppUtils.formatDecimal(vIBSUF, 2)).append("</vIBSUF>");

        // gRed is written only when a reduction flag is set and the IBS reduction is positive.
        // When only the base is reduced, pAliqEfet equals the nominal rate, because the rate block
        // above did not run.
        if (productTax.isBaseReduced() || productTax.isRateReduced()) {
            if (redAliqIBS > 0) {
                xml.append("<gRed>");
                xml.append("<pRedAliq>").append(AppUtils.formatDecimal(redAliqIBS, 4)).append("</pRedAliq>");
                xml.append("<pAliqEfet>").append(AppUtils.formatDecimal(effectiveIbsState, 4)).append("</pAliqEfet>");
                xml.append("</gRed>");
            }
        }

        // Inside each group the element order is fixed: rate, value, then gRed, then gDif.
        // Changing the order of these appends changes the XML layout.
        if (productTax.isDeferred()) {
            xml.append("<gDif>");
            xml.append("<pDif>").append(AppUtils.formatDecimal(pDifUF, 4)).append("</pDif>");
            xml.append("<vDif>").append(AppUtils.formatDecimal(vDifUF, 2)).append("</vDif>");
            xml.append("</gDif>");
        }

        xml.append("</gIBSUF>");

        xml.append("<gIBSMun>");
        xml.append("<pIBSMun>").append(AppUtils.formatDecimal(ibsMunRate, 4)).append("</pIBSMun>");
        xml.append("<vIBSMun>").append(AppUtils.formatDecimal(vIBSMun, 2)).append("</vIBSMun>");
        if (productTax.isBaseReduced() || productTax.isRateReduced()) {
            if (redAliqIBS > 0) {
                xml.append("<gRed>");
                xml.append("<pRedAliq>").append(AppUtils.formatDecimal(redAliqIBS, 4)).append("</pRedAliq>");
                xml.append("<pAliqEfet>").append(AppUtils.formatDecimal(effectiveIbsMun, 4)).append("</pAliqEfet>");
                xml.append("</gRed>");
            }
        }
        if (productTax.isDeferred()) {
            xml.append("<gDif>");
            xml.append("<pDif>").append(AppUtils.formatDecimal(pDifMun, 4)).append("</pDif>");
            xml.append("<vDif>").append(AppUtils.formatDecimal(vDifMun, 2)).append("</vDif>");
            xml.append("</gDif>");
        }
        xml.append("</gIBSMun>");

        xml.append("<vIBS>").append(AppUtils.formatDecimal(vIBS, 2)).append("</vIBS>");

        // gCBS
        xml.append("<gCBS>");
        // gCBS uses the CBS reduction in its gRed, but its value was computed on the base cut by
        // the IBS reduction.
        xml.append("<pCBS>").append(AppUtils.formatDecimal(cbsRate, 4)).append("</pCBS>");
        xml.append("<vCBS>").append(AppUtils.formatDecimal(vCBS, 2)).append("</vCBS>");
        if (productTax.isBaseReduced() || productTax.isRateReduced()) {
            if (redAliqCBS > 0) {
                xml.append("<gRed>");
                xml.append("<pRedAliq>").append(AppUtils.formatDecimal(redAliqCBS, 4)).append("</pRedAliq>");
                xml.append("<pAliqEfet>").append(AppUtils.formatDecimal(effectiveCbs, 4)).append("</pAliqEfet>");
                xml.append("</gRed>");
            }
        }
        if (productTax.isDeferred()) {
            xml.append("<gDif>");
            xml.append("<pDif>").append(AppUtils.formatDecimal(pDifCBS, 4)).append("</pDif>");
            xml.append("<vDif>").append(AppUtils.formatDecimal(vDifCBS, 2)).append("</vDif>");
            xml.append("</gDif>");
        }
        xml.append("</gCBS>");

        xml.append("</gIBSCBS>");

        // Each field of caller acts as a running sum across items. The two deferred fields are
        // added to only for deferred classifications, so other items leave them unchanged.
        if (caller != null) {
            caller.setVisible(true);
            caller.setAlpha(caller.getAlpha() + effectiveBase);
            caller.setGain(caller.getGain() + vIBS);
            caller.setBias(caller.getBias() + vIBSUF);
            caller.setThreshold(caller.getThreshold() + vIBSMun);
            caller.setTolerance(caller.getTolerance() + vCBS);
            if (productTax.isDeferred()) {
                caller.setMarginRight(caller.getMarginRight() + vDifUF + vDifMun);
                caller.setMarginTop(caller.getMarginTop() + vDifCBS);
            }
        }

        return xml.toString();
    }

    /**
     * Builds the monophasic group. padrao is 0.0 and the ad rem rates are written as literal
     * zeros, so vIBSMono and vCBSMono come out 0.00 for any qTrib. qTrib appears only as qBCMono
     * with four decimals. The subgroup is chosen in the order standard, retention, retained,
     * deferred, and the standard layout is the fallback.
     */
    private static String buildMonoXml(TaxClassEntry productTax, double qTrib, Metrics caller) {
        double padrao = 0.0;
        double vIBSMono = qTrib * padrao;
        double vCBSMono = qTrib * padrao;

        vIBSMono = AppUtils.roundHalfUp(vIBSMono, 2);
        vCBSMono = AppUtils.roundHalfUp(vCBSMono, 2);

        StringBuilder xml = new StringBuilder();
        xml.append("<gIBSCBSMono>");

        if (productTax.isMonoStandard()) {
            xml.append("<gMonoPadrao>");
            xml.append("<qBCMono>").append(AppUtils.formatDecimal(qTrib, 4)).append("</qBCMono>");
            xml.append("<adRemIBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemIBS>");
            xml.append("<adRemCBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemCBS>");
            xml.append("<vIBSMono>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vIBSMono>");
            xml.append("<vCBSMono>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vCBSMono>");
            xml.append("</gMonoPadrao>");
        } else if (productTax.isMonoRetention()) {
            xml.append("<gMonoReten>");
            xml.append("<qBCMono>").append(AppUtils.formatDecimal(qTrib, 4)).append("</qBCMono>");
            xml.append("<adRemIBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemIBS>");
            xml.append("<adRemCBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemCBS>");
            xml.append("<vIBSMonoReten>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vIBSMonoReten>");
            xml.append("<vCBSMonoReten>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vCBSMonoReten>");
            xml.append("</gMonoReten>");
        } else if (productTax.isMonoRetained()) {
            // The retained layout carries only the two values, without qBCMono or the ad rem
            // rates.
            xml.append("<gMonoRet>");
            xml.append("<vIBSMonoRet>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vIBSMonoRet>");
            xml.append("<vCBSMonoRet>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vCBSMonoRet>");
            xml.append("</gMonoRet>");
        } else if (productTax.isMonoDeferred()) {
            xml.append("<gMonoDif>");
            xml.append("<qBCMono>").append(AppUtils.formatDecimal(qTrib, 4)).append("</qBCMono>");
            xml.append("<adRemIBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemIBS>");
            xml.append("<adRemCBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemCBS>");
            xml.append("<vIBSMonoDif>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vIBSMonoDif>");
            xml.append("<vCBSMonoDif>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vCBSMonoDif>");
            xml.append("</gMonoDif>");
        } else {
            xml.append("<gMonoPadrao>");
            xml.append("<qBCMono>").append(AppUtils.formatDecimal(qTrib, 4)).append("</qBCMono>");
            xml.append("<adRemIBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemIBS>");
            xml.append("<adRemCBS>").append(AppUtils.formatDecimal(0.0, 4)).append("</adRemCBS>");
            xml.append("<vIBSMono>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vIBSMono>");
            xml.append("<vCBSMono>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vCBSMono>");
            xml.append("</gMonoPadrao>");
        }

        // The item totals repeat the same two values whichever subgroup was written.
        xml.append("<vTotIBSMonoItem>").append(AppUtils.formatDecimal(vIBSMono, 2)).append("</vTotIBSMonoItem>");
        xml.append("<vTotCBSMonoItem>").append(AppUtils.formatDecimal(vCBSMono, 2)).append("</vTotCBSMonoItem>");
        xml.append("</gIBSCBSMono>");

        // The caller fields used here differ from those the other two builders update, so each
        // kind of total stays separate.
        if (caller != null) {
            caller.setVisible(true);
            caller.setWeight(caller.getWeight() + vIBSMono);
            // scaleY holds the CBS mono total, as weight holds IBS's; marginLeft is vOutro.
            caller.setScaleY(caller.getScaleY() + vCBSMono);
        }

        return xml.toString();
    }

    /**
     * Reads the aliquot table as a matrix. The row is the first entry whose UF equals the origin,
     * ignoring case, and the column is picked by the destination UF. The stored percentage is
     * divided by 100, so 12 becomes 0.12. A null destinationUF throws at the switch, and a null
     * originUF throws once a row is compared.
     */
    private static double lookupIcmsRate(Context context, String originUF, String destinationUF) {
        ArrayList<AliquotEntry> taxUtil = PosSession.getInstance(context).getAliquots();

        switch (destinationUF.toUpperCase()) {
            case "AC":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateAc() / 100);
                    }
                }
                break;
            case "AL":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateAl() / 100);
                    }
                }
                break;
            case "AM":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateAm() / 100);
                    }
                }
                break;
            case "AP":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateAp() / 100);
                    }
                }
                break;
            case "BA":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateBa() / 100);
                    }
                }
                break;
            case "CE":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateCe() / 100);
                    }
                }
                break;
            case "DF":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateDf() / 100);
                    }
                }
                break;
            case "ES":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateEs() / 100);
                    }
                }
                break;
            case "EX":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateEx() / 100);
                    }
                }
                break;
            case "GO":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateGo() / 100);
                    }
                }
                break;
            case "MA":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateMa() / 100);
                    }
                }
                break;
            case "MG":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateMg() / 100);
                    }
                }
                break;
            case "MS":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateMs() / 100);
                    }
                }
                break;
            case "MT":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateMt() / 100);
                    }
                }
                break;
            case "PA":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRatePa() / 100);
                    }
                }
                break;
            case "PB":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRatePb() / 100);
                    }
                }
                break;
            case "PE":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRatePe() / 100);
                    }
                }
                break;
            case "PI":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRatePi() / 100);
                    }
                }
                break;
            case "PR":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRatePr() / 100);
                    }
                }
                break;
            case "RJ":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateRj() / 100);
                    }
                }
                break;
            case "RN":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateRn() / 100);
                    }
                }
                break;
            case "RO":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateRo() / 100);
                    }
                }
                break;
            case "RR":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateRr() / 100);
                    }
                }
                break;
            case "RS":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateRs() / 100);
                    }
                }
                break;
            case "SC":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateSc() / 100);
                    }
                }
                break;
            case "SE":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateSe() / 100);
                    }
                }
                break;
            case "SP":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateSp() / 100);
                    }
                }
                break;
            case "TO":
                for (AliquotEntry uf : taxUtil) {
                    if (uf.getUf().toUpperCase().equals(originUF.toUpperCase())) {
                        return (uf.getRateTo() / 100);
                    }
                }
                break;
            // A destination that is not listed returns 0 at once. The final return covers a listed
            // destination with no origin row.
            default:
                return 0;
        }

        return 0;
    }

    /**
     * Same matrix shape as lookupIcmsRate, but the row is the first entry whose group id equals
     * idFCP, so the origin UF plays no part. The percentage is divided by 100, so 2 becomes 0.02.
     * An unknown destination or no row for the group gives 0, which in calculateIcmsFcp zeroes the
     * FCP value and clears all three FCP fields.
     */
    private static double lookupFcpRate(Context context, int idFCP, String destinationUF) {
        ArrayList<AliquotFcpEntry> taxUtil = PosSession.getInstance(context).getAliquotsFcp();

        switch (destinationUF.toUpperCase()) {
            case "AC":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateAc() / 100);
                    }
                }
                break;
            case "AL":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateAl() / 100);
                    }
                }
                break;
            case "AM":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateAm() / 100);
                    }
                }
                break;
            case "AP":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateAp() / 100);
                    }
                }
                break;
            case "BA":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateBa() / 100);
                    }
                }
                break;
            case "CE":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateCe() / 100);
                    }
                }
                break;
            case "DF":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateDf() / 100);
                    }
                }
                break;
            case "ES":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateEs() / 100);
                    }
                }
                break;
            case "EX":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateEx() / 100);
                    }
                }
                break;
            case "GO":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateGo() / 100);
                    }
                }
                break;
            case "MA":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateMa() / 100);
                    }
                }
                break;
            case "MG":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateMg() / 100);
                    }
                }
                break;
            case "MS":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateMs() / 100);
                    }
                }
                break;
            case "MT":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateMt() / 100);
                    }
                }
                break;
            case "PA":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRatePa() / 100);
                    }
                }
                break;
            case "PB":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRatePb() / 100);
                    }
                }
                break;
            case "PE":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRatePe() / 100);
                    }
                }
                break;
            case "PI":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRatePi() / 100);
                    }
                }
                break;
            case "PR":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRatePr() / 100);
                    }
                }
                break;
            case "RJ":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateRj() / 100);
                    }
                }
                break;
            case "RN":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateRn() / 100);
                    }
                }
                break;
            case "RO":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateRo() / 100);
                    }
                }
                break;
            case "RR":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateRr() / 100);
                    }
                }
                break;
            case "RS":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateRs() / 100);
                    }
                }
                break;
            case "SC":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateSc() / 100);
                    }
                }
                break;
            case "SE":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateSe() / 100);
                    }
                }
                break;
            case "SP":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateSp() / 100);
                    }
                }
                break;
            case "TO":
                for(AliquotFcpEntry fcp : taxUtil) {
                    if(fcp.getGroupId() == idFCP) {
                        return (fcp.getRateTo() / 100);
                    }
                }
                break;
            default:
                return 0;
        }

        return 0;
    }

    /**
     * Starts from the TaxRates defaults and overrides cbsRate and ibsStateRate from enabled
     * entries on PosSession's enterprise invoice. With several enabled entries for one tax, the
     * last one wins. A null or empty item list keeps all three defaults. lookupProductRate reads
     * the same item list as its invoice source.
     */
    private static TaxRates loadDefaultRates(Context context) {
        TaxRates rates = new TaxRates();
        Invoice invoice = PosSession.getInstance(context).getEnterprise();

        if (invoice.getItems() != null && invoice.getItems().size() > 0) {
            for (TaxApplied r : invoice.getItems()) {
                if(r.getTaxCode() == PosConstants.TaxType.CBS.getCode() && r.getEnabled() == 1) {
                    rates.cbsRate = r.getRate();
                } else if(r.getTaxCode() == PosConstants.TaxType.IBS.getCode() && r.getEnabled() == 1) {
                    rates.ibsStateRate = r.getRate();
                }
            }
        }

        return rates;
    }

    /**
     * Returns the first active classification with this id, skipping inactive ones with the same
     * id. It returns null when there is none, which buildIbsCbsXml turns into an empty string.
     */
    private static TaxClassEntry findProductTax(Context context, int cClassTrib) {
        ArrayList<TaxClassEntry> utils = PosSession.getInstance(context).getTaxClassifications();
        for (TaxClassEntry util : utils) {
            if (util.getId() == cClassTrib) {
                if(util.isActive()) return util;
            }
        }

        return null;
    }

    // Looks up a tax rate following the entity priority order; only applies to the real/presumed profit regimes
    private static double lookupProductRate(Context context, int tax, int itemEntityId, int itemOrganizationId, int itemTransactionId, int itemFlag, int taxRegime) {
        // rate holds a percentage until the final division. A value of 0 means "not found yet" and
        // drives every fallback, so an entry configured with rate 0 counts as absent and the next
        // source is tried.
        double rate = 0;

        // Returning 0 here makes calculateIcmsFcp fall back to the UF-pair table.
        if (taxRegime != PosConstants.TaxRegime.REAL_PROFIT.getCode()
                && taxRegime != PosConstants.TaxRegime.REAL_N_PROFIT.getCode()
                && taxRegime != PosConstants.TaxRegime.PRESUMED_PROFIT.getCode()
                && taxRegime != PosConstants.TaxRegime.PRESUMED_N_PROFIT.getCode())
            return 0;

        ArrayList<Organization> organizations = PosSession.getInstance(context).getOrganizations();
        ArrayList<PaymentTransaction> transactions = PosSession.getInstance(context).getProducts();
        Invoice inv = PosSession.getInstance(context).getEnterprise();

        // itemEntityId selects one of four orders among three sources: the organization's extras,
        // the transaction's taxes and the enterprise invoice items. An id matching none of the
        // four leaves the rate at 0.
        if (itemEntityId == PosConstants.EntityPriority.CLIENT_PROD_ENT.getCode()) {
            // 1. Client-Product-Entity
            if(itemOrganizationId != 0) {
                for (Organization uf : organizations) {
                    if (uf.getIdOrganization() == itemOrganizationId) {
                        if(uf.getExtras() != null && uf.getExtras().size() > 0) {
                            for (TaxApplied r : uf.getExtras()) {
                                if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                                    rate = r.getRate();
                                }
                            }
                        }
                        // Only the first organization with a matching id is read. The break stops
                        // the scan even when that organization has no enabled entry for this tax,
                        // so a later duplicate is never reached. Within its list, the last enabled
                        // entry for the tax wins.
                        break;
                    }
                }
            }
            // 2. Fallback: Transaction
            if (rate == 0 && itemTransactionId != 0) {
                // Transactions follow the same rule: only the first id match is read, and the last
                // enabled entry for the tax in it wins.
                for (PaymentTransaction tr : transactions) {
                    if (tr.getTransactionId() == itemTransactionId) {
                        if (tr.getTaxes() != null && tr.getTaxes().size() > 0) {
                            for (TaxApplied r : tr.getTaxes()) {
                                if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                                    rate = r.getRate();
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // 3. Fallback: Invoice
            if (rate == 0 && itemFlag != 0) {
                // The invoice source is read only when itemFlag is non-zero, so a zero flag
                // removes it from every order.
                if(inv.getItems() != null && inv.getItems().size() > 0) {
                    for(TaxApplied r : inv.getItems()) {
                        if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                            rate = r.getRate();
                        }
                    }
                }
            }
        } else if (itemEntityId == PosConstants.EntityPriority.CLIENT_ENT_PROD.getCode()) {
            // 1. Client-Entity
            if(itemOrganizationId != 0) {
                for (Organization uf : organizations) {
                    if (uf.getIdOrganization() == itemOrganizationId) {
                        if(uf.getExtras() != null && uf.getExtras().size() > 0) {
                            for (TaxApplied r : uf.getExtras()) {
                                if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                                    rate = r.getRate();
                                }
                            }
                        }
                        break;
                    }
                }
            }
            // 2. Fallback: Invoice
            if (rate == 0 && itemFlag != 0) {
                // Here the invoice is tried before the transaction, the reverse of the order in
                // the CLIENT_PROD_ENT branch.
                if(inv.getItems() != null && inv.getItems().size() > 0) {
                    for(TaxApplied r : inv.getItems()) {
                        if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                            rate = r.getRate();
                        }
                    }
                }
            }
            // 3. Fallback: Transaction
            if (rate == 0 && itemTransactionId != 0) {
                for (PaymentTransaction tr : transactions) {
                    if (tr.getTransactionId() == itemTransactionId) {
                        if (tr.getTaxes() != null && tr.getTaxes().size() > 0) {
                            for (TaxApplied r : tr.getTaxes()) {
                                if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                                    rate = r.getRate();
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } else if (itemEntityId == PosConstants.EntityPriority.ENT_PROD.getCode()) {
            // 1. Entity-Product
            if(itemFlag != 0) {
                // ENT_PROD and ENT never read the organization, so itemOrganizationId has no
                // effect for them.
                if(inv.getItems() != null && inv.getItems().size() > 0) {
                    for(TaxApplied r : inv.getItems()) {
                        if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                            rate = r.getRate();
                        }
                    }
                }
            }
            // 2. Fallback: Transaction
            if (rate == 0 && itemTransactionId != 0) {
                for (PaymentTransaction tr : transactions) {
                    if (tr.getTransactionId() == itemTransactionId) {
                        if (tr.getTaxes() != null && tr.getTaxes().size() > 0) {
                            for (TaxApplied r : tr.getTaxes()) {
                                if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                                    rate = r.getRate();
                                }
                            }
                        }
                        break;
                    }
                }
            }
        } else if (itemEntityId == PosConstants.EntityPriority.ENT.getCode()) {
            // 1. Entity
            if(itemFlag != 0) {
                // ENT has no fallback: without a non-zero itemFlag the result is 0.
                if(inv.getItems() != null && inv.getItems().size() > 0) {
                    for(TaxApplied r : inv.getItems()) {
                        if(r.getTaxCode() == tax && r.getEnabled() == 1) {
                            rate = r.getRate();
                        }
                    }
                }
            }
        }

        // Converts the percentage to a fraction, so 18 becomes 0.18. This matches lookupIcmsRate,
        // so calculateIcmsFcp can use either result as ICMS_RATE.
        return (rate / 100);
    }
}
