package com.pelvalin.newadi;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of the {@link BeanManager} interface.
 */
public class BasicBeanManager
  extends BasicResource
  implements BeanManager
{

  /**
   * Table (_typeName_ -> (ID -> _bean_)) of read beans.
   */
  protected Map active;

  /**
   * Table (_typeName_ -> (ID -> _bean_)) of bean instances available for read-write.
   */
  protected Map activeRW;

  /**
   * The scope to read beans from.
   */
  protected Scope scope;

  /**
   * The bean register.
   */
  protected BeanRegister beanRegister;

  /**
   * Time of the last transaction.
   */
  protected long now;

  /**
   * Class constructor.
   */
  public BasicBeanManager(
    Scope scope,
    BeanRegister reg
  ) {
    super(scope.getLoggerRepository());

    this.scope = scope;
    beanRegister = reg;
    active = new HashMap();
    activeRW = new HashMap();
    // Timestamp passed to load, create, copy and delete; commit moves it forward after each
    // transaction.
    now = new Date().getTime();
    log = scope.getLogger(getClass().getName());
  }


  /**
   * Returns the current time.
   */
  public long getNow() {
    return now;
  }

  /**
   * Returns the bean register, specific to this instance of the bean manager.
   * Will be used to get beans' type description along with information on the implementation
   * of the various bean functions.
   */
  public BeanRegister getBeanRegister() {
    return beanRegister;
  }


  /**
   * Aborts all changes on read-write beans.
   */
  public void abort() {

    // Only beans flagged as changed are cleared; every bean stays in activeRW, so it is still
    // reachable after the abort.
    for (
      Iterator i = activeRW.values().iterator();
      i.hasNext();
    ) {
      for (
        Iterator j = ((Map) i.next()).values().iterator();
        j.hasNext();
      ) {
        ManageableBeanRW b = (ManageableBeanRW) j.next();
        if (b.getChanged()) {
          b.clear();
        }
      }
    }

  }

  /**
   * Commits all changes on read-write beans.
   */
  public boolean commit() throws ResourceException {

    // True if any bean was deleted or any save returned true.
    boolean rv = false;
    // The first pass only checks authorization, so a refused change throws before anything is
    // written. Types without an authorizer are not checked.
    for (
      Iterator i = activeRW.entrySet().iterator();
      i.hasNext();
    ) {
      Map.Entry me = (Map.Entry) i.next();
      for (
        Iterator j = ((Map) me.getValue()).values().iterator();
        j.hasNext();
      ) {
        ManageableBeanRW b = (ManageableBeanRW) j.next();
        if (b.getChanged()) {
          BeanTypeDescriptor rd = beanRegister.getType(b.getType());
          if (rd.authorizer != null) {
            if (b.getDelete()) {
              rd.authorizer.assertAuthorization(b, Authorizer.ACT_REMOVE, scope);
            }
            else if (b.getCreate()) {
              rd.authorizer.assertAuthorization(b, Authorizer.ACT_ADD, scope);
            }
            else {
              rd.authorizer.assertAuthorization(b, Authorizer.ACT_MODIFY, scope);
            }
          }
        }
      }
    }
    // The second pass writes: a deleted bean removes its whole subtree, any other changed bean is
    // saved to its type's storage.
    for (
      Iterator i = activeRW.entrySet().iterator();
      i.hasNext();
    ) {
      Map.Entry me = (Map.Entry) i.next();
      for (
        Iterator j = ((Map) me.getValue()).values().iterator();
        j.hasNext();
      ) {
        ManageableBeanRW b = (ManageableBeanRW) j.next();
        if (b.getChanged()) {
          BeanTypeDescriptor rd = beanRegister.getType(b.getType());
          if (b.getDelete()) {
            deleteTree(rd, b.getId());
            rv = true;
          }
          else {
            rv |= b.save(rd.storage);
          }
        }
      }
    }
    // Keeps now strictly increasing even if the clock has not moved or went back: now 1000 and a
    // clock reading of 1000 give 1001.
    long now2 = new Date().getTime();
    if (now2 > now) {
      now = now2;
    }
    else {
      now += 1;
    }
    return rv;
  }


  /**
   * Returns the read-write bean associated with 'handleName'.
   */
  public ManageableBeanRW getBeanRW(String handleName) throws ResourceException {

    // getBean stores the bean in the handle's scope attribute, and it is read back from there. If
    // no ID resolves, getBean returns false and whatever the attribute already holds is returned,
    // possibly null.
    getBean(handleName, false);
    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    return (ManageableBeanRW) scope.getAttribute(desc.scope, desc.nameInScope);
  }

  /**
   * Returns the read-only bean associated with 'handleName'.
   */
  public ManageableBeanRO getBeanRO(String handleName) throws ResourceException {

    getBean(handleName, true);
    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    return (ManageableBeanRO) scope.getAttribute(desc.scope, desc.nameInScope);
  }


  /**
   * Initializes/reloads the bean associated with handle 'handleName',
   * sets it as its current bean (read-only or read-write, depending on
   * the 'ro' value).
   */
  public boolean getBean(String handleName, boolean ro) throws ResourceException {

    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    if (desc == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "get",
          new StringBuffer("handle \"")
            .append(handleName)
            .append("\" not defined")
            .toString()
        );
    }

    // resolve ID

    Integer ID = null;
    // An ID resolver takes precedence over the constant ID. A null ID means there is nothing to
    // load, so the method returns false and leaves the scope attribute untouched.
    if (desc.idResolver != null) {
      ID = (Integer) desc.idResolver.resolveParam(scope);
    }
    else {
      ID = desc.constantId;
    }
    if (ID == null) {
      return false;
    }
    int id = ID.intValue();

    boolean ret = true;

    // resolve initialization data

    Map initParams = null;
    Map loadParams = null;
    if (desc.initResolver != null) {
      initParams = desc.initResolver.resolveParams(scope);
    }
    if (desc.loadResolver != null) {
      loadParams = desc.loadResolver.resolveParams(scope);
    }

    BeanTypeDescriptor tdesc = beanRegister.getType(desc.typeName);
    // A bean already held in the handle's scope attribute is reloaded; otherwise a new instance is
    // read.
    ManageableBeanRO bean = (ManageableBeanRO) scope.getAttribute(desc.scope, desc.nameInScope);

    if (bean == null) {
      // load a new bean
      try {
        // The handle's authorizer is passed, so it replaces the type's authorizer for the read
        // check.
        ret = readBean(
          desc.typeName,
          id,
          initParams,
          loadParams,
          ro,
          desc.authorizer
        );
        // Beans are cached under their root type name, so the instance is fetched by that name
        // rather than by the handle's type.
        bean = getActive(tdesc.rootType.name, id);
      }
      catch (ResourceException e) {
        // Resource errors keep their own reason; anything else is wrapped with the handle name.
        throw e;
      }
      catch (Exception e) {
        throw
          new BeanException(
            this,
            "",
            "get",
            new StringBuffer("error loading bean \"")
              .append(handleName)
              .append('"')
              .toString(),
            e
          );
      }
      scope.setAttribute(desc.scope, desc.nameInScope, bean);
    }
    else {
      // load existing bean
      putActive(tdesc.rootType.name, id, ro, bean);
      // The existing bean was registered under the resolved ID just before, so readBean finds it
      // and reloads it instead of creating a new instance. No handle authorizer is passed here, so
      // the bean type's own authorizer applies.
      ret = readBean(desc.typeName, id, initParams, loadParams, ro);
    }

    return ret;
  }


  /**
   * Initializes new bean of the type identified by the handle definition 
   * for the handle 'handleName' and sets it as its current bean.
   */
  public ManageableBeanRW addBeanRW(String handleName, String parentHandle) throws ResourceException {

    addBean(handleName, parentHandle);
    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    return (ManageableBeanRW) scope.getAttribute(desc.scope, desc.nameInScope);
  }
  
  
  /**
   * Initializes new bean of the type identified by the handle definition 
   * for the handle 'handleName' and sets it as its current bean.
   */
  public void addBean(String handleName, String parentHandle) throws ResourceException {

    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    if (desc == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "add",
          new StringBuffer("handle \"")
            .append(handleName)
            .append("\" not defined")
            .toString()
        );
    }
    Map initParams = null;
    Map createParams = null;
    if (desc.initResolver != null) {
      initParams = desc.initResolver.resolveParams(scope);
    }
    if (desc.createResolver != null) {
      createParams = desc.createResolver.resolveParams(scope);
    }

    ManageableBeanRW bean;
    if (parentHandle != null) {
      // Loading the parent through its handle also runs its read check. The parent handle's type
      // is then validated against the allowed parent type in createBean.
      ManageableBeanRO parent = getBeanRO(parentHandle);
      BeanHandleDescriptor parentDesc = beanRegister.getHandle(parentHandle);
      bean = createBeanRW(
        desc.typeName,
        parentDesc.typeName,
        parent.getId(),
        initParams,
        createParams
      );
    }
    else {
      // Without a parent, the parent type is null and the parent ID is 0.
      bean = createBeanRW(
        desc.typeName,
        null,
        0,
        initParams,
        createParams
      );
    }

    scope.setAttribute(desc.scope, desc.nameInScope, bean);
  }


  /**
   * Only drops the scope attribute. The bean stays in the active tables, so commit and abort still
   * cover it. Unknown handles are ignored.
   */
  public void unloadBean(String handleName) {

    BeanHandleDescriptor desc = beanRegister.getHandle(handleName);
    if (desc != null) {
      scope.removeAttribute(desc.scope, desc.nameInScope);
    }
  }


  /**
   * Returns the bean of read-only version with initialization data 'initParams'.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the bean instance if necessary.
   */
  public ManageableBeanRO readBeanRO(String typeName, int id, Map initParams, Map loadParams) throws ResourceException {
    return readBeanRO(typeName, id, initParams, loadParams, null);
  }

  /**
   * Returns the bean of read-only version with initialization data 'initParams'.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the bean instance if necessary.
   * If it is necessary to read a subtype of the identified bean, the subtype's
   * own readAuth is used. This parameter overrides this behaviour by using the
   * 'readAuth' value directly.
   */
  public ManageableBeanRO readBeanRO(String typeName, int id, Map initParams, Map loadParams, Authorizer readAuth) throws ResourceException {

    // The bean is cached under its root type name, so it is looked up by that name rather than by
    // typeName.
    readBean(typeName, id, initParams, loadParams, true, readAuth);
    BeanTypeDescriptor typeDesc = beanRegister.getType(typeName);
    return getActive(typeDesc.rootType.name, id);
  }


  /**
   * Returns the bean of read-write version with initialization data 'initParams'.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the bean instance if necessary.
   */
  public ManageableBeanRW readBeanRW(String typeName, int id, Map initParams, Map loadParams) throws ResourceException {
    return readBeanRW(typeName, id, initParams, loadParams, null);
  }

  /**
   * Returns the bean of read-write version with initialization data 'initParams'.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the bean instance if necessary.
   * If it is necessary to read a subtype of the identified bean, the subtype's
   * own readAuth is used. This parameter overrides this behaviour by using the
   * 'readAuth' value directly.
   */
  public ManageableBeanRW readBeanRW(String typeName, int id, Map initParams, Map loadParams, Authorizer readAuth) throws ResourceException {

    // With ro false, readBean also registers the bean in activeRW, which is where it is fetched
    // from.
    readBean(typeName, id, initParams, loadParams, false, readAuth);
    BeanTypeDescriptor typeDesc = beanRegister.getType(typeName);
    return getActiveRW(typeDesc.rootType.name, id);
  }


  /**
   * Reloads/loads the bean of 'typeName' with ID 'id' depending
   * on whether the 'ro' parameter is 'true' or 'false'.
   * The "initialization parameters" 'initParams' are used to initialize
   * the new bean instance if necessary.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the hew bean instance if necessary.
   * Returns the result of loading the bean.
   */
  public boolean readBean(
    String typeName,
    int id,
    Map initParams,
    Map loadParams,
    boolean ro
  )
  throws ResourceException {

    return readBean(
      typeName,
      id,
      initParams,
      loadParams,
      ro,
      null
    );
  }


  /**
   * Reloads/loads the bean of 'typeName' with ID 'id' depending
   * on whether the 'ro' parameter is 'true' or 'false'.
   * The "initialization parameters" 'initParams' are used to initialize
   * the new bean instance if necessary.
   * The "load parameters" 'loadParams' are used to complete initialization of
   * the hew bean instance if necessary.
   * Returns the result of loading the bean.
   * If it is necessary to read a subtype of the identified bean, the subtype's
   * own readAuth is used. This parameter overrides this behaviour by using the
   * 'readAuth' value directly.
   */
  protected boolean readBean(
    String typeName,
    int id,
    Map initParams,
    Map loadParams,
    boolean ro,
    Authorizer readAuth
  )
  throws ResourceException {

    boolean ret = true;

    BeanTypeDescriptor typeDesc = beanRegister.getType(typeName);
    if (typeDesc == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "read",
          new StringBuffer("type \"")
            .append(typeName)
            .append("\" not defined")
            .toString()
        );
    }

    ManageableBeanRO bean;

    // All subtypes of a root type share one ID space, so the cache lookup uses the root type name.
    bean = getActive(typeDesc.rootType.name, id);

    if (bean == null) {

      BeanTypeDescriptor realTypeDesc = typeDesc;

      try {
        // With a type resolver, the stored type of this ID is resolved first. It must be typeName
        // or a subtype, otherwise the read fails.
        if (typeDesc.rootType.typeRes != null) {
          String realType = typeDesc.rootType.typeRes.resolveType(id);
          if (realType == null) {
            throw
              new BeanException(
                this,
                "typeres",
                "read",
                new StringBuffer("error resolving type (")
                  .append(typeName)
                  .append(',')
                  .append(id)
                  .append(')')
                  .toString()
              );
          }
          if (!beanRegister.isSubType(realType, typeName)) {
            throw
              new BeanException(
                this,
                "typecast",
                "read",
                new StringBuffer("invalid type cast (")
                  .append(realType)
                  .append(" -> ")
                  .append(typeName)
                  .append(')')
                  .toString()
              );
          }
          realTypeDesc = beanRegister.getType(realType);
        }

        // The instance is of the resolved real type. init runs before load, both with the real
        // type's storage.
        bean = (ManageableBeanRO) realTypeDesc.beanClass.newInstance();
        bean.init(realTypeDesc.storage, initParams, scope);
        bean.load(id, realTypeDesc.storage, loadParams, scope, now);
      }
      catch (BeanException e) {
        // Bean errors pass through unchanged; any other exception is wrapped with the type and ID.
        throw e;
      }
      catch (Exception e) {
        throw
          new BeanException(
            this,
            "",
            "read",
            new StringBuffer("error loading bean (")
              .append(typeName)
              .append(',')
              .append(id)
              .append(')')
              .toString(),
            e
          );
      }

      // Authorization runs after loading, on the loaded bean. A refused read throws before
      // putActive, so the new bean is not cached. An explicit readAuth replaces the type's
      // authorizer; with neither, no check is made.
      if (readAuth != null) {
        readAuth.assertAuthorization(bean, Authorizer.ACT_READ, scope);
      }
      else if (realTypeDesc.authorizer != null) {
        realTypeDesc.authorizer.assertAuthorization(bean, Authorizer.ACT_READ, scope);
      }
    }

    else {

      BeanTypeDescriptor realTypeDesc = beanRegister.getType(bean.getType());
      // Only a reload reports the load result; for a newly loaded bean ret stays true.
      ret = bean.load(id, realTypeDesc.storage, loadParams, scope, now);

      if (readAuth != null) {
        readAuth.assertAuthorization(bean, Authorizer.ACT_READ, scope);
      }
      else if (realTypeDesc.authorizer != null) {
        realTypeDesc.authorizer.assertAuthorization(bean, Authorizer.ACT_READ, scope);
      }
    }

    // With ro false the bean is added to activeRW as well. With ro true, a bean already in
    // activeRW stays there.
    putActive(typeDesc.rootType.name, id, ro, bean);

    return ret;
  }


  /**
   * Creates, initializes and returns new bean of the type identified by 'typeName'.
   * The initialization parameters are specified in 'initParams'.
   * The creation parameters are specified in 'createParams'.
   * The new bean is contained in data path identified by 'parentType' and 'parentId'.
   */
  public ManageableBeanRW createBeanRW(String typeName, String parentType, int parentId, Map initParams, Map createParams) throws ResourceException {

    int id = createBean(typeName, parentType, parentId, initParams, createParams);
    BeanTypeDescriptor typeDesc = beanRegister.getType(typeName);
    return getActiveRW(typeDesc.rootType.name, id);
  }


  /**
   * Creates, initializes and returns new bean of the type identified by 'typeName'.
   * The initialization parameters are specified in 'initParams'.
   * The creation parameters are specified in 'createParams'.
   * The new bean is contained in data path identified by 'parentType' and 'parentId'.
   */
  public int createBean(String typeName, String parentType, int parentId, Map initParams, Map createParams) throws ResourceException {

    BeanTypeDescriptor desc = beanRegister.getType(typeName);
    if (desc == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "create",
          new StringBuffer("type \"")
            .append(typeName)
            .append("\" not defined")
            .toString()
        );
    }
    // A given parent type must be registered; its relation to the allowed parent type is checked
    // below.
    if (parentType != null && beanRegister.getType(parentType) == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "create",
          new StringBuffer("type \"")
            .append(parentType)
            .append("\" not defined")
            .toString()
        );
    }

    int id = 0;
    ManageableBeanRW bean;
    try {
      bean = (ManageableBeanRW) desc.beanClass.newInstance();

      if (parentType != null) {
        // The storage names the allowed parent type. A parent of that type or a subtype is
        // accepted; if the storage names none, creation fails.
        String allowedParentType = desc.storage.getParentType(typeName);
        if (allowedParentType == null || !beanRegister.isSubType(parentType, allowedParentType)) {
          throw
            new BeanException(
              this,
              "ptype",
              "create",
              new StringBuffer("invalid parent type (required \"")
                .append(allowedParentType)
                .append("\" or subtype)")
                .toString()
            );
        }
      }

      // Without an allocator the ID stays 0, and the bean is cached and returned under 0.
      if (desc.rootType.allocator != null) {
        id = desc.rootType.allocator.allocateId();
      }
      bean.init(desc.storage, initParams, scope);
      bean.create(id, parentId, createParams, scope, now);
    }
    catch (ResourceException e) {
      throw e;
    }
    catch (Exception e) {
      throw
        new BeanException(
          this,
          "",
          "create",
          new StringBuffer("error creating bean (")
            .append(typeName)
            .append(',')
            .append(id)
            .append(')')
            .toString()
        );
    }

    // Cached as read-write, so commit and abort iterate over the new bean.
    putActive(desc.rootType.name, id, false, bean);
    return id;
  }


  /**
   * Creates a copy of the bean identified by 'srcType' -> 'srcId'.
   * Initialization parameters for the new bean are specified in 'initParams'.
   * Copy parameters are specified in 'copyParams'.
   * The new copy is contained in data path identified by 'parentId'.
   * If 'deepCopy' is specified, the sub-objects are copied as well.
   */
  public ManageableBeanRW createBeanCopyRW(
    String typeName,
    String srcType,
    int srcId,
    int parentId,
    Map initParams,
    Map copyParams,
    boolean deepCopy,
    String childType
  )
  throws ResourceException {

    int id =
      createBeanCopy(
        typeName,
        srcType,
        srcId,
        parentId,
        initParams,
        copyParams,
        deepCopy,
        childType
      );
    BeanTypeDescriptor typeDesc = beanRegister.getType(typeName);
    return getActiveRW(typeDesc.rootType.name, id);
  }


  /**
   * Creates a copy of the bean identified by 'srcType' -> 'srcId'.
   * Initialization parameters for the new bean are specified in 'initParams'.
   * Copy parameters are specified in 'copyParams'.
   * The new copy is contained in data path identified by 'parentId'.
   * If 'deepCopy' is specified, the sub-objects are copied as well.
   */
  public int createBeanCopy(
    String typeName,
    String srcType,
    int srcId,
    int parentId,
    Map initParams,
    Map copyParams,
    boolean deepCopy,
    String childType
  )
  throws ResourceException {

    // The source is read first, with its type's read check, before the target type is validated.
    ManageableBeanRO src = readBeanRO(srcType, srcId, null, null);
    BeanTypeDescriptor desc = beanRegister.getType(typeName);
    if (desc == null) {
      throw
        new BeanException(
          this,
          "notdef",
          "copy",
          new StringBuffer("type \"")
            .append(typeName)
            .append("\" not defined")
            .toString()
        );
    }

    int id = 0;
    ManageableBeanRW bean;
    try {
      bean = (ManageableBeanRW) desc.beanClass.newInstance();

      if (desc.rootType.allocator != null) {
        id = desc.rootType.allocator.allocateId();
      }
      bean.init(desc.storage, initParams, scope);
      bean.createCopy(id, parentId, src, copyParams, scope, now);
    }
    catch (ResourceException e) {
      throw e;
    }
    catch (Exception e) {
      throw
        new BeanException(
          this,
          "",
          "create",
          new StringBuffer("error copying bean (")
            .append(typeName)
            .append(',')
            .append(id)
            .append(')')
            .toString()
        );
    }

    // Children of the source are found through its real type and copied under the new ID.
    if (deepCopy) {
      BeanTypeDescriptor srcDesc = beanRegister.getType(src.getType());
      copyTree(srcDesc, srcId, id, initParams, copyParams, childType);
    }

    putActive(desc.rootType.name, id, false, bean);
    return id;
  }



  // -- protected methods -- ---------------------------------------------------------------------

  /**
   * Returns the active bean.
   */
  protected ManageableBeanRO getActive(String typeName, int id) {
    Map m = (Map) active.get(typeName);
    if (m == null) {
      return null;
    }
    // A missing type table or ID gives null.
    return (ManageableBeanRO) m.get(new Integer(id));
  }


  /**
   * Returns the active read-write bean.
   */
  protected ManageableBeanRW getActiveRW(String typeName, int id) {
    Map m = (Map) activeRW.get(typeName);
    if (m == null) {
      return null;
    }
    return (ManageableBeanRW) m.get(new Integer(id));
  }


  /**
   * Registers the active bean for id 'id'.
   */
  protected void putActive(String typeName, int id, boolean ro, Object o) {
    // The same object goes into both tables, so every read-write bean is also found by getActive.
    Integer Id = new Integer(id);
    Map m = (Map) active.get(typeName);
    if (m == null) {
      m = new HashMap();
      active.put(typeName, m);
    }
    m.put(Id, o);
    if (!ro) {
      m = (Map) activeRW.get(typeName);
      if (m == null) {
        m = new HashMap();
        activeRW.put(typeName, m);
      }
      m.put(Id, o);
    }
  }


  /**
   * Releases the active bean for id 'id'.
   */
  protected void removeActive(String typeName, int id) {
    Integer Id = new Integer(id);
    Map m;
    m = (Map) active.get(typeName);
    if (m != null) {
      m.remove(Id);
    }
    m = (Map) activeRW.get(typeName);
    if (m != null) {
      m.remove(Id);
    }
  }


  /**
   * Removes tree of objects recursively.
   */
  protected void deleteTree(BeanTypeDescriptor rd, int id) throws ResourceException {

    log.debug(
      new StringBuffer()
        .append('<')
        .append(getType())
        .append("> deleteTree(")
        .append(rd.name)
        .append(',')
        .append(id)
        .append(')')
        .toString()
    );

    // Children are deleted depth first, before the bean itself.
    Set chldt = beanRegister.getChildTypes(rd.name);
    if (chldt != null) {
      for (
        Iterator i = chldt.iterator();
        i.hasNext();
      ) {
        String childType = (String) i.next();
        log.debug(
          new StringBuffer()
            .append('<')
            .append(getType())
            .append("> childType: ")
            .append(childType)
            .toString()
        );
        BeanTypeDescriptor childDesc = beanRegister.getType(childType);
        BeanIdEnumerator idEnum = childDesc.storage.getIdEnumerator(childType, id);
        if (idEnum != null) {
          idEnum.begin();
          try {
            while (idEnum.next()) {
              // The enumerator reports each child's real type, so that type's storage and child
              // types are used.
              BeanTypeDescriptor realChildDesc =
                beanRegister.getType(idEnum.getItemType());
              deleteTree(realChildDesc, idEnum.getItemId());
            }
          }
          finally {
            // end() runs even if a nested delete throws, so the enumeration is always closed.
            idEnum.end();
          }
        }
      }
    }

    // delete the bean

    rd.storage.deleteBean(rd.name, id, now);
    // The cached read-write instance, if any, is looked up by root type name like every cached
    // bean.
    ManageableBeanRW bean = getActiveRW(rd.rootType.name, id);
    if (bean != null) {
      bean.clear();
    }
  }


  /**
   * Copies tree of objects recursively.
   */
  protected void copyTree(
    BeanTypeDescriptor rd,
    int id,
    int parentId,
    Map initParams,
    Map copyParams,
    String childType
  )
  throws ResourceException {

    log.debug(
      new StringBuffer()
        .append('<')
        .append(getType())
        .append("> copyTree(")
        .append(rd.name)
        .append(',')
        .append(id)
        .append(')')
        .toString()
    );

    Set chldt = beanRegister.getChildTypes(rd.name);
    if (chldt != null) {
      for (
        Iterator i = chldt.iterator();
        i.hasNext();
      ) {
        String chType = (String) i.next();
        // With a child type filter, only child types that are that type or a subtype are copied,
        // at every level of the tree.
        if (childType != null && !beanRegister.isSubType(chType, childType)) {
          continue;
        }
        log.debug(
          new StringBuffer()
            .append('<')
            .append(getType())
            .append("> childType: ")
            .append(chType)
            .toString()
        );
        BeanTypeDescriptor childDesc = beanRegister.getType(chType);
        BeanIdEnumerator idEnum = childDesc.storage.getIdEnumerator(chType, id);
        if (idEnum != null) {
          idEnum.begin();
          try {
            while (idEnum.next()) {
              BeanTypeDescriptor realChildDesc =
                beanRegister.getType(idEnum.getItemType());
              // Each child is copied shallow and the recursion is done here instead, so the filter
              // and the new parent ID carry down: grandchildren go under newId.
              int newId = createBeanCopy(
                realChildDesc.name,
                realChildDesc.name,
                idEnum.getItemId(),
                parentId,
                initParams,
                copyParams,
                false,
                null
              );
              copyTree(
                realChildDesc,
                idEnum.getItemId(),
                newId,
                initParams,
                copyParams,
                childType
              );
            }
          }
          finally {
            idEnum.end();
          }
        }
      }
    }
  }


}
