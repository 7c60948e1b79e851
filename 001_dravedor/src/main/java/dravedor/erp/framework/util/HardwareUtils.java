/*
 * Builds a machine code from the processor ID and the MAC addresses of usable network adapters
 * read through OSHI, and checks a given code against one computed now. generateFingerprint filters
 * and sorts the adapters with isUsableNetworkIF, joins the processor ID and the MACs, and hashes
 * the text with MD5. It then renders the hash in base 36, stamps a version character and groups
 * the result in blocks of five. validateMachineCode reads the version character at the same
 * derived position and, for version '1', recomputes the fingerprint and compares. No state is kept
 * between calls.
 */
package dravedor.erp.framework.util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;

/**
 * 硬件工具类，用于生成和校验机器码
 */
public class HardwareUtils {

    private static Logger logger = LoggerFactory.getLogger(HardwareUtils.class.getName());

    /**
     * 生成机器码
     * @return
     */
    public static String generateMachineCode() {
        // Returns the same string that validateMachineCode recomputes for version '1' codes.
        return generateFingerprint();
    }

    /**
     * 生成硬件唯一指纹
     * 
     * 由处理器标识与有效网卡的MAC地址组合后计算MD5，转为36进制并每5位以"-"分隔
     * 
     * @return
     */
    private static String generateFingerprint() {
        logger.debug("开始生成硬件指纹");

        // A new SystemInfo is created on every call, so the hardware is queried afresh and nothing
        // is cached.
        SystemInfo systemInfo = new SystemInfo();
        HardwareAbstractionLayer hardware = systemInfo.getHardware();

        // 获取处理器
        CentralProcessor processor = hardware.getProcessor();
        if (processor == null) {
            throw new RuntimeException("生成硬件指纹错误，无法获取处理器信息");
        }
        // 获取处理器序列号
        CentralProcessor.ProcessorIdentifier processorIdentifier = processor.getProcessorIdentifier();
        if (processorIdentifier == null) {
            throw new RuntimeException("生成硬件指纹错误，无法获取处理器唯一标识");
        }
        String processorSerial = processorIdentifier.getProcessorID();
        if (processorSerial == null || processorSerial.trim().isEmpty()) {
            throw new RuntimeException("生成硬件指纹错误，无法获取处理器序列号");
        }
        // 空格转:并转大写
        processorSerial = processorSerial.replace(" ", ":").toUpperCase();

        logger.debug(String.format("CPU %s", processorSerial));

        // 获取网卡列表并过滤掉无效网卡
        // 按MAC地址排序以保证网卡列表的稳定性
        List<NetworkIF> networkIFs = hardware.getNetworkIFs().stream()
                .filter(HardwareUtils::isUsableNetworkIF)
                .sorted((o1, o2) -> {
                    return o1.getMacaddr().compareToIgnoreCase(o2.getMacaddr());
                })
                .collect(Collectors.toList());
        if (networkIFs.isEmpty()) {
            throw new RuntimeException("生成硬件指纹错误，无法获取有效的网卡列表");
        } else if (networkIFs.size() > 1) {
            // 若存在多个有效NetworkIFs，只保留已启用的网卡
            List<NetworkIF> upNetworkIFs = networkIFs.stream()
                    .filter((networkIF) -> {
                        NetworkIF.IfOperStatus ifOperStatus = networkIF.getIfOperStatus();
                        if (ifOperStatus != null && "UP".equals(ifOperStatus.name().toUpperCase())) {
                            return true;
                        }
                        return false;
                    })
                    .collect(Collectors.toList());
            if (upNetworkIFs.isEmpty()) {
                throw new RuntimeException(String.format("检测到系统存在多张有效网卡【%s】均未启用或联网，请启用主网卡",
                        networkIFs.stream().map((networkIF) -> networkIF.getDisplayName()).collect(Collectors.joining("，"))));
            } else {
                networkIFs = upNetworkIFs;
            }
        }

        // MAC地址
        StringBuffer macAddress = new StringBuffer();

        String mac;
        for (NetworkIF networkIF : networkIFs) {
            mac = networkIF.getMacaddr();

            logger.debug(String.format("Network %s %s", networkIF.getName(), mac));

            // Each MAC is prefixed with a dash, giving for example "-M1-M2" for two adapters; the
            // leading dash is dropped when joining.
            macAddress.append("-").append(mac.toUpperCase());
        }
        logger.debug(String.format("NetworkIFs %s", macAddress.toString()));

        StringBuffer hardwareSerial = new StringBuffer();
        // The hash input is the processor ID, a bar, then the MACs, for example "AB:CD|M1-M2".
        byte[] bytes = String
                .join("|", processorSerial, macAddress.substring(1))
                .getBytes(StandardCharsets.UTF_8);
        // BigInteger with signum 1 reads the 16-byte digest as a non-negative number. In base 36 a
        // 128-bit value has at most 25 digits, because 36^25 exceeds 2^128.
        char[] serialChars = new BigInteger(1, DigestUtils.md5(bytes)).toString(36).toUpperCase().toCharArray();
        // 在由最后一位字符确定的位置写入版本号'1'
        serialChars[serialChars[serialChars.length - 1] % 21] = '1';
        // A dash goes before every fifth character, so 25 characters give five groups and 29
        // characters in all.
        for (int i = 0; i < serialChars.length; i++) {
            if (i > 0 && i % 5 == 0) {
                hardwareSerial.append("-");
            }
            hardwareSerial.append(serialChars[i]);
        }
        return hardwareSerial.toString();
    }
    private static boolean isUsableNetworkIF(NetworkIF networkIF) {
        // An adapter counts as usable only if it has a non-blank display name, no blacklisted name
        // part, and a MAC that is neither blank nor all zeros.
        String displayName = networkIF.getDisplayName();
        if (displayName == null || displayName.trim().isEmpty()) {
            return false;
        }

        // 网卡名称黑名单
        String displayName_lc = displayName.toLowerCase();
        // The tests run on the lowercased name, so the list is case-insensitive. matches() must
        // cover the whole name, while contains() and startsWith() check only part of it.
        if (// VPN、隧道
                displayName_lc.contains("vpn ")
                        || displayName_lc.matches("^tap.* adapter.*$")
                        || displayName_lc.matches("^sec-.* adapter .*$")
                        || displayName_lc.contains("tunnel")
                        || displayName_lc.matches("^svn adapter .*$")

                        // 蓝牙
                        || displayName_lc.contains("bluetooth")
                        // 回环
                        || displayName_lc.contains("loopback")
                        || displayName_lc.contains("lo")
                        // Windows虚拟网卡之一
                        || displayName_lc.startsWith("microsoft wi-fi direct virtual adapter")
                        // Windows VMware虚拟网卡之一
                        || displayName_lc.startsWith("vmware virtual ethernet adapter for ")
                        // 容器及虚拟网络
                        || displayName_lc.contains("cni")
                        || displayName_lc.contains("flannel")
                        || displayName_lc.contains("vxlan")
                        || displayName_lc.contains("veth")
                        || displayName_lc.contains("docker")
                        || displayName_lc.contains("br-")
                        || displayName_lc.contains("virbr")) {
            return false;
        }

        // MAC地址检查
        String macaddr = networkIF.getMacaddr();
        // The all-zero check is an exact string comparison against the colon-separated form.
        if (macaddr == null || macaddr.trim().isEmpty()
                || "00:00:00:00:00:00".equals(macaddr)) {
            return false;
        }

        return true;
    }

    /**
     * 验证某个机器码是否与本机硬件指纹一致
     * @param string
     * @return
     */
    public static boolean validateMachineCode(String string) {
        // 29 is the length of a grouped 25-character serial: 25 characters plus four dashes.
        if (string == null || string.trim().length() != 29) {
            return false;
        }

        // The last character of the grouped code is the last serial character, so it yields the
        // same modulo-21 index, which is applied after removing the dashes. For a code ending in
        // 'A', the version is read at index 2.
        char ver = string.replace("-", "").charAt(string.charAt(string.length() - 1) % 21);
        if (ver == '1') {// 1版本校验
            // The input is uppercased, so a lowercase code is accepted; any version character
            // other than '1' gives false.
            return generateFingerprint().equals(string.toUpperCase());
        }

        return false;
    }
}
