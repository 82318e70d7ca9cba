package ai.dao.joins;

/**
 * The caching FactorsDao of the structure factors: each factor StructFactorsDao gave is kept for the
 * life of the object (see NodeCachingFactorsDao).
 */
public class StructCachingFactorsDao extends NodeCachingFactorsDao {

	public StructCachingFactorsDao(FactorsDao dao) {
		super(dao);
	}
}
