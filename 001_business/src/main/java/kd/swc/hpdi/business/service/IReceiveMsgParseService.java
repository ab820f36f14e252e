package kd.swc.hpdi.business.service;

import java.util.List;

import kd.swc.hpdi.common.entity.CoreHRMessageContentEntity;

/**
 * Splits the content of a received message into its change records.
 */
public interface IReceiveMsgParseService {

    List<CoreHRMessageContentEntity> parse(String msgContent);
}
